/*
 * Holds DRM scheme constants and three fixed lists of them, for full books, previews and
 * magazines. Each list is built once in the static initializer and is handed out only as a
 * read-only view. A list's order is the order its entries were added, so the full-book list yields
 * KDRM, None, then SignedNoDrm.
 */
package com.mirivio.android.providers.api.onestore.enums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum DRMType {
    AdfDrm,
    AdobeDrm,
    @Deprecated
    JpubDRM,
    KDRM,
    SignedNoDrm,
    None;

    private static List<DRMType> supportedFullBookPrioritizedDrmTypes = null;
    private static List<DRMType> supportedPreviewPrioritizedDrmTypes  = null;
    private static List<DRMType> supportedMagazinePrioritizedDrmTypes = null;

    static {
        supportedFullBookPrioritizedDrmTypes = new ArrayList<DRMType>();
        supportedFullBookPrioritizedDrmTypes.add(KDRM);
        supportedFullBookPrioritizedDrmTypes.add(None);
        supportedFullBookPrioritizedDrmTypes.add(SignedNoDrm);

        supportedPreviewPrioritizedDrmTypes = new ArrayList<DRMType>();
        supportedPreviewPrioritizedDrmTypes.add(None);

        supportedMagazinePrioritizedDrmTypes = new ArrayList<DRMType>();
        supportedMagazinePrioritizedDrmTypes.add(AdfDrm);
    }

    /**
     * Each call wraps the same backing list, so adding or removing through the result throws
     * UnsupportedOperationException.
     */
    public static List<DRMType> getFullBookDrmTypes() { return Collections.unmodifiableList(supportedFullBookPrioritizedDrmTypes); }
    public static List<DRMType> getPreviewDrmTypes()  { return Collections.unmodifiableList(supportedPreviewPrioritizedDrmTypes); }
    public static List<DRMType> getMagazineDrmTypes() { return Collections.unmodifiableList(supportedMagazinePrioritizedDrmTypes); }
}
