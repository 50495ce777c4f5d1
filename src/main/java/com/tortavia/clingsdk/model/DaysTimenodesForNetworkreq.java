/*
 * Collects time ranges for a request, each a map with starttime and endtime as whole-number
 * strings; the one-argument addnode adds a full day starting at the given timestamp.
 */
package com.tortavia.clingsdk.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DaysTimenodesForNetworkreq {
    private List<Map<String, Object>> timenodes = new ArrayList<Map<String, Object>>();


    public void addnode(long begin_node,long end_node){
        if(timenodes == null)
            timenodes = new ArrayList<Map<String, Object>>();
        Map<String, Object> node = new HashMap<String, Object>();
        // Each bound is converted to double and formatted with no decimals, so 1000 becomes the
        // string 1000.
        node.put("starttime", String.format(Locale.US, "%.0f", (double)begin_node));
        node.put("endtime", String.format(Locale.US, "%.0f",(double)end_node));
        timenodes.add(node);

    }
    /**
     * The end bound is inclusive, so a begin of 1000 gives an end of 87399.
     */
    public void addnode(long begintimestamp){
        // node covers one whole day: 86400 seconds
        long end_node = begintimestamp+ 86400L -1;
        addnode(begintimestamp,end_node);
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up in this object.
     */
    public List<Map<String, Object>> gettimenodes(){
        return timenodes;
    }

    public String toString(){
        return timenodes.toString();
    }
    public int size(){return timenodes.size();}
}
