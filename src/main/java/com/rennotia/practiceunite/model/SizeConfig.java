/*
 * Fixed size settings whose maximum (10) and gap (4) are exposed through getters.
 */
package com.rennotia.practiceunite.model;

public class SizeConfig {
    private int minSize = 8;
    private int gap = 4;
    private int maxSize = 10;

    public int getMaxSize() {
        return maxSize;
    }

    public int getGap() {
        return gap;
    }
}
