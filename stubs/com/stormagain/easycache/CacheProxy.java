// Stand-in for the EasyCache library (com.stormagain.easycache), which the package registry does
// not serve: only the part of it this app uses.
package com.stormagain.easycache;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Builds implementations of cache interfaces annotated with @EasySpCache. A @Cache method stores
 * each @Key argument as Gson JSON under its key; a @LoadCache method reads its key back.
 */
public final class CacheProxy {
    private final Gson mGson = new Gson();

    CacheProxy() {
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> cacheInterface) {
        final String name = cacheInterface.getAnnotation(EasySpCache.class).name();
        return (T) Proxy.newProxyInstance(cacheInterface.getClassLoader(), new Class<?>[]{cacheInterface}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                SharedPreferences preferences = EasyCacheManager.getInstance().getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
                if (method.isAnnotationPresent(Cache.class)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    Annotation[][] annotations = method.getParameterAnnotations();
                    for (int i = 0; i < annotations.length; i++) {
                        for (Annotation annotation : annotations[i]) {
                            if (annotation instanceof Key) {
                                editor.putString(((Key) annotation).value(), mGson.toJson(args[i]));
                            }
                        }
                    }
                    editor.apply();
                    return null;
                }
                LoadCache load = method.getAnnotation(LoadCache.class);
                if (load != null) {
                    String json = preferences.getString(load.key(), null);
                    return json == null ? null : mGson.fromJson(json, load.getClassType());
                }
                return null;
            }
        });
    }
}
