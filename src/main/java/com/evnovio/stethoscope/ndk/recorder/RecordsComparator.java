/*
 * Orders records newest first, the reverse of MicRecord's natural date order.
 */
package com.evnovio.stethoscope.ndk.recorder;

import java.util.Comparator;

public class RecordsComparator implements Comparator<MicRecord> {

    @Override
    public int compare(MicRecord o1, MicRecord o2) {
        return (o1.getDate() < o2.getDate() ? 1 : ( o1.getDate() > o2.getDate() ? -1 : 0));
    }
}
