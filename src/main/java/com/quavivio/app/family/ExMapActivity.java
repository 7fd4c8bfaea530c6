package com.quavivio.app.family;

/**
 * Base of the screens that show a map. FamilyApp has made and initialised the map manager before
 * any of them inflates a MapView.
 */
public class ExMapActivity extends ExActivity {
}
