/*
 * Holds one tag name and value pair; toString renders it as "TagName:x TagValue:y" for logging.
 */
package com.almero.app.apkmanager.sysmanager;

public class sky_cmd {
    public String TagName;
    public String TagValue;

    public sky_cmd() {
    	
    }
    
    public sky_cmd(String Tag,String value) {
        TagName = Tag;
        TagValue  = value;
    }
    
    public String toString()
    {
        String data = "";
        
        data += "TagName:"+TagName+ " TagValue:"+TagValue;
        
        return data;

    }
    
    public String getTagName() {
    	return TagName;
    }

    public String getTagValue() {
        return TagValue;
    }
}
