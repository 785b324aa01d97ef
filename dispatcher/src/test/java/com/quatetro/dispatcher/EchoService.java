package com.quatetro.dispatcher;

import com.quatetro.openhr.service.IService;
import com.quatetro.openhr.service.IServiceRequest;
import com.quatetro.openhr.service.IServiceResponse;
import com.quatetro.openhr.service.ServiceException;

/**
 * A deployer's IService plug-in, declared as a bean of conf/services.xml: its procedure "echo" answers the
 * request's text, any other procedure fails.
 */
public class EchoService implements IService {

    public static class Text implements IServiceRequest, IServiceResponse {
        private static final long serialVersionUID = 1L;
        final String text;

        public Text(String text) {
            this.text = text;
        }
    }

    public IServiceResponse perform(String procedureName, IServiceRequest request) throws ServiceException {
        if (!"echo".equals(procedureName)) {
            throw new ServiceException("Unknown procedure <" + procedureName + ">");
        }
        return new Text(((Text) request).text);
    }
}
