// Stand-in for the Velocity natives library's NativeCodeLoader (the real library is not served here).
package com.velocitypowered.natives.util;

// Picks the native variant where the real library has one (Linux x86_64/aarch64), else "Java".
public final class NativeCodeLoader<T> {
    private final T object;
    private final String variant;

    NativeCodeLoader(String nativeName, T nativeObject, T javaObject) {
        String arch = System.getProperty("os.arch", "");
        boolean supported = "Linux".equalsIgnoreCase(System.getProperty("os.name"))
                && (arch.equals("amd64") || arch.equals("x86_64") || arch.equals("aarch64"));
        this.object = supported ? nativeObject : javaObject;
        this.variant = supported ? nativeName : "Java";
    }

    public T get() { return object; }
    public String getLoadedVariant() { return variant; }
}
