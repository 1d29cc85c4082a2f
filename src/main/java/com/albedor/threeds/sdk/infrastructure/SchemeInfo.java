/*
 * Each get() builds a new SchemeComponent, and the static ThreeDS2Service field holds a shared
 * creator.
 */
package com.albedor.threeds.sdk.infrastructure;

class SchemeInfo implements setAcsSignedContent {
    public static final SchemeInfo ThreeDS2Service = new SchemeInfo();

    public SchemeInfo() {}

    @Override
    public Object get() {
        return new SchemeComponent();
    }
}
