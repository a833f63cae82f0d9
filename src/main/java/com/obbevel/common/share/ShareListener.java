package com.obbevel.common.share;

/**
 * Hears the answers of a level share.
 */
public interface ShareListener {
    void onCodeReceived(Object level, String code);

    void onCodeShared(String code);
}
