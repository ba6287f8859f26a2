package common;

/**
 * Licence settings of the protection engine: the expiry check and the package allowlist are on.
 * The allowlist has 72 slots; no slot has been granted to a package of this project.
 */
public abstract class ProtectionBase {
    protected final String[] allowedPackages = new String[72];

    protected boolean isExpiryCheckEnabled() {
        return true;
    }

    protected boolean isPackageCheckEnabled() {
        return true;
    }
}
