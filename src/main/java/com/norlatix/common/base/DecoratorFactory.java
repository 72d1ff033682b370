package com.norlatix.common.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decorators registered for fragment classes; every new fragment of such a class (or a subclass)
 * gets a fresh instance of each.
 */
public class DecoratorFactory {
    private static final Map<Class<? extends DecoratableFragment>, List<Class<? extends FragmentDecorator>>> sRegistry =
            new ConcurrentHashMap<>();

    public static synchronized void register(Class<? extends DecoratableFragment> fragmentClass,
                                             Class<? extends FragmentDecorator> decoratorClass) {
        List<Class<? extends FragmentDecorator>> list = sRegistry.get(fragmentClass);
        if (list == null) {
            list = new ArrayList<>();
            sRegistry.put(fragmentClass, list);
        }
        if (!list.contains(decoratorClass)) {
            list.add(decoratorClass);
        }
    }

    static synchronized void decorate(DecoratableFragment fragment) {
        for (Map.Entry<Class<? extends DecoratableFragment>, List<Class<? extends FragmentDecorator>>> e : sRegistry.entrySet()) {
            if (!e.getKey().isInstance(fragment)) {
                continue;
            }
            for (Class<? extends FragmentDecorator> decoratorClass : e.getValue()) {
                try {
                    fragment.decorate(decoratorClass.newInstance());
                } catch (IllegalAccessException | InstantiationException ex) {
                    throw new IllegalStateException("cannot make decorator " + decoratorClass, ex);
                }
            }
        }
    }
}
