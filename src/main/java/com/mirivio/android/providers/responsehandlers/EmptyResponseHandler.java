package com.mirivio.android.providers.responsehandlers;

/**
 * For requests whose answer carries nothing but its errors.
 */
public class EmptyResponseHandler extends BaseResponseHandler implements IResponseHandler<Void> {

    @Override
    public Void getResult() {
        return null;
    }
}
