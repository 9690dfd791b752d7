package org.velritor.extension;

import com.galrevex.paysdk.Sanpay;

public class AndroidInterface extends Extension {

	/**
	 * The manifest's "channel" meta-data, as LoadingActivity reads it; "" when there is none.
	 */
	public static String getChannel() {
		return Sanpay.getMetaDataValue(mainContext, "channel");
	}
}
