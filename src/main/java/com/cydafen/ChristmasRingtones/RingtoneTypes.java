/*
 * Builds a fixed list of four ringtone choices, each pairing an icon, a label and an integer type
 * code, held in the public types array that the constructor fills.
 */
package com.cydafen.ChristmasRingtones;

import android.content.Context;
import android.media.RingtoneManager;

public class RingtoneTypes {
    /**
     * As a non-static inner class, each instance keeps a reference to its enclosing RingtoneTypes.
     */
    public class RingtoneType {
        public int iconRes;
        public String label;
        public int ringtoneType;

        public RingtoneType(int iconRes, String label, int ringtoneType) {
            this.iconRes = iconRes;
            this.label = label;
            this.ringtoneType = ringtoneType;
        }
    }

    public RingtoneTypes(Context context) {
        // The order global, contact, notification, alarm fixes each entry's index in types; labels
        // are resolved once from the given Context.
        this.types = new RingtoneType[]{new RingtoneType(R.drawable.ringtone_global, context.getString(R.string.typeRingtone), RingtoneManager.TYPE_RINGTONE), new RingtoneType(R.drawable.ringtone_contact, context.getString(R.string.typeContactRingtone), 3), new RingtoneType(R.drawable.ringtone_sms, context.getString(R.string.typeNotification), RingtoneManager.TYPE_NOTIFICATION), new RingtoneType(R.drawable.ringtone_alarm, context.getString(R.string.typeAlarm), RingtoneManager.TYPE_ALARM)};
    }

    public RingtoneType[] types;
}
