package com.velnenor.areffect;

/**
 * Implemented by a class named *.StandardUiFactoryImpl with a no-arg constructor; CoreImpl finds it
 * in the dex file.
 */
public interface StandardUiFactory {
    void createStandardUi(StandardUiApi api);
}
