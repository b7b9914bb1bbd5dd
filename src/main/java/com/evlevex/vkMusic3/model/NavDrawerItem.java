/*
 * Describes one drawer row: title, icon resource id, optional image URL and a mode, all changeable
 * after construction. The drawer adapter always shows the icon and, when imageUrl is non-empty,
 * also loads that URL.
 */
package com.evlevex.vkMusic3.model;

public class NavDrawerItem {
     
    private String title;
    private int icon;
    private int mode; //1 - item of profile (expandable)
    /**
     * The constructor overwrites this default with its argument, which may be null; the drawer
     * adapter calls equals on the value.
     */
    private String imageUrl = "";
     
    public NavDrawerItem(String title, int icon, String imageUrl, int mode){
        this.title = title;
        this.icon = icon;
        this.imageUrl = imageUrl; 
        this.mode = mode;
    }
    public int getMode(){
        return this.mode;
    }
    
    public void setMode(int mode){
        this.mode = mode; 
    }    
    
    public String getTitle(){
        return this.title;
    }
    
    public String getImageUrl(){
        return this.imageUrl;
    }    
      
    public void setIcon(int icon){
        this.icon = icon;
    }
    
    public void setImageUrl(String url){
        this.imageUrl = url; 
    }    
    
    public int getIcon(){
        return this.icon;
    }
    
    public void setTitle(String title){
        this.title = title;
    }    
}
