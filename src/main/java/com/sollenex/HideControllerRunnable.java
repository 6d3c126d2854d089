/*
 * Deferred hiding for an MpvControllerHelper, run when posted or called with a kind fixed at
 * construction.
 */
package com.sollenex;

/**
 * Kind 0 hides the controller view directly; any other kind goes through hideAndDisable.
 */
public final class HideControllerRunnable implements Runnable {
    public final int kind;
    public final MpvControllerHelper helper;

    public HideControllerRunnable(MpvControllerHelper helper, int kind) {
        this.kind = kind;
        this.helper = helper;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        MpvControllerHelper helper = this.helper;
        switch (kind) {
            case 0:
                // Only the controller view's visibility changes here; nothing else on the helper
                // is touched by this branch.
                helper.controller.setVisibility(8);
                return;
            default:
                helper.hideAndDisable();
                return;
        }
    }
}
