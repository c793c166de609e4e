package com.ellelix.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The Capacitor plugin "NativeAccount". MainActivity registers it; nothing in the native code calls
 * a member of it, so it has none.
 */
@CapacitorPlugin(name = "NativeAccount")
public class NativeAccountPlugin extends Plugin {
}
