/*
 * Stand-in for the barcode scanner library's ZXingLibConfig (jim.h.common.android.lib.zxing):
 * the scanner options Nix_GenericIntegrator puts in the scan intent as "zxingLibConfig". Not the
 * library itself, which is not rebuilt.
 */
package jim.h.common.android.lib.zxing.config;

import java.io.Serializable;

public class ZXingLibConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean useFrontLight;
    public boolean vibrateOnDecoded;
    public boolean playBeepOnDecoded;
    public boolean reverseImage;
    public boolean copyToClipboard;
}
