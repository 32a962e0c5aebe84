package com.weather.radar.forecast.localdaily.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentUtils {

    public static void addFragment(Fragment fragment, boolean addToBackStack, String tag, FragmentManager manager, int layoutId) {
        FragmentTransaction fragmentTransaction = manager.a();
        fragmentTransaction.a(layoutId, fragment, tag);
        if (addToBackStack) {
            fragmentTransaction.a(tag);
        } else {
            popAllBackStack(manager);
        }
        fragmentTransaction.a();
    }

    public static void popAllBackStack(FragmentManager manager) {
        for (int i = 0; i < manager.b(); i++) {
            manager.f();
        }

        if (manager.b() > 0) {
            manager.a((String) null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
