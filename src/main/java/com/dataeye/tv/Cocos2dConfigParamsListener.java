/*
 * Forwards each config-parameter update callback to DCCocos2dConfigParams.updateComplete.
 */
package com.dataeye.tv;

class Cocos2dConfigParamsListener implements ConfigParamsUpdateListener {
	@Override
	public void callback() {
		DCCocos2dConfigParams.updateComplete();
	}
}
