/*
 * A mutable pair of sound index and page that compares by value, so it can key hash maps and sets;
 * copyFrom and the copy constructor take both fields at once.
 */
package model;

/**
 * A sound and one of its pages. ringtoneId is the sound index, negative for a sound built into
 * the app; position is the page, 0 being the picture shipped with the app.
 */
public class ProgressValue {
    public int ringtoneId;
    public int position;

    public ProgressValue() {
    }

    public ProgressValue(int ringtoneId, int position) {
        this.ringtoneId = ringtoneId;
        this.position = position;
    }

    public ProgressValue(ProgressValue other) {
        copyFrom(other);
    }

    public void copyFrom(ProgressValue other) {
        this.ringtoneId = other.ringtoneId;
        this.position = other.position;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProgressValue))
            return false;
        ProgressValue other = (ProgressValue) o;
        return ringtoneId == other.ringtoneId && position == other.position;
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, so equal values hash alike; (2, 1)
        // hashes to 63.
        return 31 * ringtoneId + position;
    }
}
