/*
 * Compile-time int constants named after icons and status images; users get the literal copied in
 * at compile time, so a changed value needs their recompilation.
 */
package com.mediatek.hotknot.service;

public final class DrawableIds {
    /**
     * Values rise by exactly one in declaration order from this entry to the last, with no gaps or
     * repeats.
     */
    public static final int ic_hotknot_download_anim1 = 2130837504;  
    
    public static final int ic_hotknot_download_anim2 = 2130837505;
    
	public static final int ic_hotknot_download_anim3 = 2130837506;
	
	public static final int ic_hotknot_download_anim4 = 2130837507;
	
	public static final int ic_hotknot_download_anim5 = 2130837508;
	
	public static final int ic_hotknot_fail = 2130837509;
	
	public static final int ic_hotknot_upload_anim1 = 2130837510;
	
	public static final int ic_hotknot_upload_anim2 = 2130837511;
	
	public static final int ic_hotknot_upload_anim3 = 2130837512;
	
	public static final int ic_hotknot_upload_anim4 = 2130837513;
	
	public static final int ic_hotknot_upload_anim5 = 2130837514;
	
	public static final int ic_settings_hotknot = 2130837515;
	
	public static final int link = 2130837516;
	
	public static final int magic = 2130837517;
	
	public static final int stat_sys_download = 2130837518;

	public static final int stat_sys_upload = 2130837519;
}
