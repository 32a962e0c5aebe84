/*
 * Adds fragments into a container and can clear the back stack first.
 */
package com.weather.radar.forecast.localdaily.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentUtils {

    /**
     * When the fragment is not put on the back stack, the existing back-stack entries are popped
     * before the add is committed.
     */
    public static void addFragment(Fragment fragment, boolean addToBackStack, String tag, FragmentManager manager, int layoutId) {
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(layoutId, fragment, tag);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        } else {
            popAllBackStack(manager);
        }
        fragmentTransaction.commit();
    }

    public static void popAllBackStack(FragmentManager manager) {
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            manager.popBackStack();
        }

        if (manager.getBackStackEntryCount() > 0) {
            // Popping by a null name with POP_BACK_STACK_INCLUSIVE removes every remaining entry.
            manager.popBackStack((String) null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
