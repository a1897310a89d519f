package com.velvovia.vpn.diagnose;

import java.util.List;

public class SpeedMath {

    /**
     * The mean of the samples, 0 when there are none.
     */
    public static float average(List<Float> samples) {
        if (samples.isEmpty()) {
            return 0;
        }
        float sum = 0;
        for (Float sample : samples) {
            sum += sample;
        }
        return sum / samples.size();
    }
}
