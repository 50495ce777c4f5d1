/*
 * Groups pill entries; nSize tells toString how many pillData slots to print.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_STREAMING_PILL_DATA {

    private final int pillEntryCount = 3;

    public int nSize;

    public PERIPHERAL_STREAMING_PILL_ENTRY_DATA[] pillData ;

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        sb.append("pill streaming size: " + nSize+"\n");

        // nSize must not exceed pillData.length. Null arrays and null slots are skipped.
        for (int i=0;i<nSize;i++) {
            if (pillData != null && pillData[i] != null) {

                sb.append(pillData[i].toString());
                sb.append("\n");
            }
        }

        return sb.toString();
    }
}
