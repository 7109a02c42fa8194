/*
 * Adds no behaviour of its own; onCreate only calls the inherited implementation.
 */
package com.obrinor.app;

import L.BaseDelegateService;

public class DelegationService extends BaseDelegateService {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
