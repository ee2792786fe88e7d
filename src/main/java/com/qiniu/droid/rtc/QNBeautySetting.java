package com.qiniu.droid.rtc;

/**
 * 美颜参数。A new setting is enabled; the beauty processor caps whiten at 1 and floors the smooth
 * level at 0.01.
 */
public class QNBeautySetting {
    /**
     * Starts enabled, and nothing in this class clears it; the values below are stored as passed,
     * with no range check here.
     */
    public boolean mEnabled = true;
    public final float mSmoothLevel;
    public final float mWhiten;
    public final float mRedden;

    /**
     * @param smoothLevel 磨皮程度，0 ~ 1
     * @param whiten      美白程度，0 ~ 1
     * @param redden      红润程度，0 ~ 1
     */
    public QNBeautySetting(float smoothLevel, float whiten, float redden) {
        mSmoothLevel = smoothLevel;
        mWhiten = whiten;
        mRedden = redden;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public float getSmoothLevel() {
        return mSmoothLevel;
    }

    public float getWhiten() {
        return mWhiten;
    }

    public float getRedden() {
        return mRedden;
    }
}
