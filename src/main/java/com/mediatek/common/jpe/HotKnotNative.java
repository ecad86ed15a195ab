package com.mediatek.common.jpe;

public class HotKnotNative {
    public static boolean loaded = false;
    
    static {
        System.loadLibrary("hotknot_utils");
    }
    
    /**
     * Returns a non-zero value when the required class is not found
     */
    public native int aa();
    
    public void checkClassAvailable() {
        if (loaded == false) {
            loaded = true;            
        } 
        // A non-zero result from the native check is raised as JpeException even though this
        // method declares no checked exception.
        if (aa() != 0) {
            HotKnotNative.<RuntimeException>throwUnchecked(new JpeException("Class Not Found"));
        }                
    }
    
    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable throwable) throws T {
        // The cast is unchecked and erased, so the original checked exception reaches the caller
        // unchanged.
        throw (T) throwable;
    }
}
