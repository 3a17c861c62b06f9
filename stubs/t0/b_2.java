// Stand-in for the multidex Application base (not served as a jar): a plain Application.
package t0;

public class b_2 extends android.app.Application {
}
