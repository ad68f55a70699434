// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.jsafe;

/**
 * Maps the toolkit's device and algorithm names to the JDK's.
 */
final class JSAFE_Device {
    private JSAFE_Device() {
    }

    /** Only the software device "Java" (the JDK's providers) is available. */
    static void check(String device) throws JSAFE_UnimplementedException {
        if (device == null || !device.startsWith("Java")) {
            throw new JSAFE_UnimplementedException("Device not available: " + device);
        }
    }

    static String keyAlgorithm(String oid) throws JSAFE_UnimplementedException {
        switch (oid) {
            case "1.2.840.113549.1.1.1": return "RSA";
            case "1.2.840.10040.4.1": return "DSA";
            case "1.2.840.10045.2.1": return "EC";
            default: throw new JSAFE_UnimplementedException("Unsupported key algorithm " + oid);
        }
    }

    /** "SHA1" gives "SHA-1", "SHA256" gives "SHA-256", "MD5" stays. */
    static String digest(String name) {
        return name.startsWith("SHA") && !name.startsWith("SHA-") ? "SHA-" + name.substring(3) : name;
    }
}
