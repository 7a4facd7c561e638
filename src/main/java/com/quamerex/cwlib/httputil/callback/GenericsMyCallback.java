package com.quamerex.cwlib.httputil.callback;

import java.lang.reflect.ParameterizedType;

import okhttp3.Call;

/**
 * Callback of RequestCall.execute, always written as an anonymous subclass
 * new GenericsMyCallback&lt;XxxResp&gt;(serializator) {...}, from which T is read. Both methods run
 * on the main thread.
 */
public abstract class GenericsMyCallback<T>
{
    private IGenericsSerializator mGenericsSerializator;

    public GenericsMyCallback(IGenericsSerializator serializator)
    {
        mGenericsSerializator = serializator;
    }

    public T parseNetworkResponse(String response)
    {
        Class<T> entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return mGenericsSerializator.transform(response, entityClass);
    }

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
