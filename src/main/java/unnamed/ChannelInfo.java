package unnamed;

import javax.microedition.midlet.MIDlet;

public final class ChannelInfo {
  private static ChannelInfo ci;
  /**
   * Only the first caller's MIDlet is used; later calls ignore their argument and return the same
   * instance.
   */
  public static ChannelInfo getInstance(MIDlet m) {
    if (ci == null) {
      ci = new ChannelInfo(m);
    }
    return ci;
  }

  private boolean sdkmode;
  private int packageId;
  private static String channelId;
  private static String sdkCode;
  private static String imei;
  private static String mnc;
  private static String imsi;
  private static String cpidTag;
  private static String cpidKey;
  private static String appName;

  private static String dxcodes[];
  private static String unicodes[];
  private static final String channels[] = { "03", "01", "05", "07", "04",
      "06", "02", "08", "09", "10", "11", "12", "13", "14", "15", "16",
      "17", "19" };

  private ChannelInfo(MIDlet m) {
    this.sdkmode = false;
    this.packageId = -1;

    final ImageStore ex = new ImageStore(m);
    this.packageId = ImageStore.getPackageId();
    if ((ChannelInfo.appName = ImageStore.getAppName()) == null
        || ChannelInfo.appName.equals("")) {
      ChannelInfo.appName = "QQ\u6e38\u620f\u4e2d\u5fc3";
    }

    // packageId 0 selects SDK mode and 1 code mode; any other value keeps the false set above, so
    // it also uses the per-index codes.
    if (this.packageId == 0) {
      this.sdkmode = true;
    } else if (this.packageId == 1) {
      this.sdkmode = false;
    }

    if (this.sdkmode) {
      // If reading the SDK codes throws, these static fields stay null and buildSmsContent appends
      // the text "null" in their place.
      try {
        final String x[] = ImageStore.getSdkCodes(2);
        ChannelInfo.channelId = x[0];
        ChannelInfo.sdkCode = x[1];
        ChannelInfo.imei = "FR";
        ChannelInfo.mnc = "SEC";
        ChannelInfo.imsi = "ICID";
        ChannelInfo.cpidTag = ImageStore.getCpidTag();
        ChannelInfo.cpidKey = ImageStore.getCpidKey();
      }
      catch (final Exception ex2) {
      }
    } else {
      ChannelInfo.dxcodes = new String[4];
      ChannelInfo.unicodes = new String[4];
      // Code mode keeps exactly four entries, so idx and n must be 0 to 3 there.
      for (int i = 0; i < 4; ++i) {
        final String[] array = ex.getCodes(i + 1, 8);
        ChannelInfo.dxcodes[i] = array[0];
        ChannelInfo.unicodes[i] = array[1];
      }
    }
  }

  public final String buildSmsContent(final int idx, final String key) {
    if (this.sdkmode) {
      final StringBuffer append = new StringBuffer(String
          .valueOf(ChannelInfo.channelId)).append(" ");
      append.append("08").append(" ");
      append.append("103").append(" ");
      append.append("Z600").append(" ");
      append.append(ChannelInfo.imei).append(" ");
      append.append(ChannelInfo.mnc).append(" ");
      append.append(ChannelInfo.imsi).append(" ");
      append.append(ChannelInfo.cpidTag).append(" ");
      append.append(ChannelInfo.cpidKey).append(" ");
      append.append(key).append(" ");
      // In SDK mode idx selects from channels, 0 to 17.
      append.append(ChannelInfo.channels[idx]).append(" ");
      append.append("Z600");
      return append.toString();
    }
    return ChannelInfo.dxcodes[idx];
  }

  public final String getCode(final int n) {
    if (this.sdkmode) {
      return ChannelInfo.sdkCode;
    }
    return ChannelInfo.unicodes[n];
  }

  public final boolean isSdkMode() {
    return this.sdkmode;
  }
}
