/*
 * Recognition modes; HFG is the only constant declared.
 */
package com.draratro.smartar.devapp;

public enum RecognitionMode {
    HFG
}
