package com.quatetro.dispatcher.service.login;

import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.exception.SelectionException;
import com.quatetro.dispatcher.service.ContextAwareService;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Represents a special-purpose service that allows to make authentication operations through the use of configurable
 * login modules
 * 
 */
public abstract class LoginModuleBasedService extends ContextAwareService {

   /**
    * The ID in spring configuration file mapped to the {@link ILoginModuleSelector} instance
    */
    private static final String ID_SELECTOR = "login.module.selector";
    
    /**
    * Creates a new instance of the class {@link LoginModuleBasedService}
    * 
    * @param serviceName the service name
    */
    public LoginModuleBasedService(String serviceName) {
        super(serviceName);
    }
    
    /**
     * Instanciate a new instance of the {@link ILoginModule} interface
     * 
     * @param loginModuleHint a hint to find the login module to instantiate
     * @param language the user language
     * @return an instance of {@link ILoginModule}
     * @throws SecurityException
     * @throws IllegalArgumentException
     */
    protected ILoginModule buildLoginModule(String loginModuleHint, char language) throws SecurityException, IllegalArgumentException {
        // SecurityException here is java.lang's unchecked one. The selector is always looked up
        // under login.module.selector.
        ILoginModuleSelector selector = (ILoginModuleSelector) getContext().getBeanFactory().getBean(ID_SELECTOR);

        if (selector == null) {
            throw new SecurityException("Unable to retrieve bean with ID <" + ID_SELECTOR + ">. Check the configuration");
        }
        
        // A null, empty or whitespace hint becomes "default" before selection.
        if(StringUtils.isBlank(loginModuleHint)) {
            loginModuleHint = "default";
            
            if(logger.isDebugEnabled()) {
                logger.debug("Found no hint, using default login module ...");
            }
        }
        
        String beanId = null;
        
        try {
            beanId = selector.selectLoginModule(loginModuleHint);
        }
        catch(SelectionException e) {
            // A selection failure is reported as SecurityException naming the hint.
            throw new SecurityException("Unable to map hint <" + loginModuleHint + ">");
        }
        
        // A blank bean ID is an IllegalArgumentException, unlike a selector failure.
        if(StringUtils.isBlank(beanId)) {
            throw new IllegalArgumentException("Invalid hint <" + loginModuleHint + ">. Check the configuration");
        }
        
        if(logger.isDebugEnabled()) {
            logger.debug("Hint <" + loginModuleHint + "> is mapped to bean ID <" + beanId + ">");
        }
        
        ILoginModule loginModule = null;
        
        try {
            loginModule = (ILoginModule) getContext().getBeanFactory().getBean(beanId);
        }
        catch(NoSuchBeanDefinitionException e) {
            logger.error("Invalid bean ID. The bean with this ID hasn't been defined in the spring configuration file", e, new Object[0]);
            throw e;
        }
        catch(BeansException e) {
            logger.error("Unable to find bean with ID <" + beanId + ">", e, new Object[0]);
            throw e;
        }
        
        if (loginModule == null) {
            throw new SecurityException("Unable to retrieve bean with ID <" + beanId + ">");
        }
        
        if(logger.isDebugEnabled()) {
            logger.debug("Hint <" + loginModuleHint + "> -> Bean ID <" + beanId + "> -> Login Module <" + loginModule.getClass().getName() + ">");
        }
        
        // Only AbstractLoginModule subclasses get a context and language. The language is stored
        // for the current thread, so the module must run on this thread.
        if(loginModule instanceof AbstractLoginModule) {
            ((AbstractLoginModule)loginModule).setContext(new LoginContext(OpenHRServer.getContext(), language));
            ((AbstractLoginModule)loginModule).setLanguage(language);
        }
        
        return loginModule;
    }
}
