/*
 * Response check that turns any BaseResponse whose code is 9999999 into a ServerException carrying
 * that code and the server message; every other value, BaseResponse or not, returns false.
 */
package org.cocos2dx.javascript.network;

import com.talvavia.network.base.ResponseHandler;
import com.talvavia.network.beans.BaseResponse;
import com.talvavia.network.errorhandler.ServerException;

public class BCResponseHandler implements ResponseHandler<Object> {

    @Override
    public boolean handle(Object data) throws Exception {
        if(data instanceof BaseResponse){
            BaseResponse response = (BaseResponse) data;
            if(response.code == 9999999){
                throw new ServerException(9999999, response.message);
            }
        }
        return false;
    }
}
