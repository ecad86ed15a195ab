/*
 * A checked exception whose message is the given reason wrapped as "error - " plus reason plus a
 * newline.
 */
package com.mediatek.common.jpe;

public class JpeException extends Exception {
    private String message = null;
    

    public JpeException(String reason) {
        super(reason, null);
        this.message = reason;
    }
    
    @Override
    public String getMessage() {
        StringBuffer sb = new StringBuffer();
        if (message != null) {
            // For a reason of "busy", getMessage returns "error - busy\n".
            sb.append("error - ").append(message).append("\n");
        } else {
            sb.append(super.getMessage());
        }
        return sb.toString();
    }
}
