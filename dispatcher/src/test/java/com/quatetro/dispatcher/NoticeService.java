/*
 * Answers two kinds of procedure through injected services. "event" fills an Event with fixed
 * values plus the request's text and answers with the id the event service returns. Every other
 * procedure name sends two messages in one call and answers "sent". Both setters must be called
 * before perform, or the branch taken dereferences a null field.
 */
package com.quatetro.dispatcher;

import com.quatetro.dispatcher.service.event.Event;
import com.quatetro.dispatcher.service.event.EventException;
import com.quatetro.dispatcher.service.event.IEventService;
import com.quatetro.dispatcher.service.messaging.Message;
import com.quatetro.dispatcher.service.messaging.impl.MessagingServiceImpl;
import com.quatetro.openhr.service.IService;
import com.quatetro.openhr.service.IServiceRequest;
import com.quatetro.openhr.service.IServiceResponse;
import com.quatetro.openhr.service.ServiceException;

import java.io.IOException;
import java.util.Arrays;

/**
 * A deployer's IService plug-in, declared as a bean of conf/services.xml with the event.service and
 * messaging.service beans set on it: "event" creates an event whose short description is the request's text
 * and answers its id, "mail" sends two messages, one of that text and one from a template.
 */
public class NoticeService implements IService {

    private IEventService eventService;
    private MessagingServiceImpl messagingService;

    public void setEventService(IEventService eventService) {
        this.eventService = eventService;
    }

    public void setMessagingService(MessagingServiceImpl messagingService) {
        this.messagingService = messagingService;
    }

    /**
     * The request must be an EchoService.Text, or the cast throws ClassCastException before either
     * service is used.
     */
    public IServiceResponse perform(String procedureName, IServiceRequest request) throws ServiceException {
        String text = ((EchoService.Text) request).text;
        try {
            if ("event".equals(procedureName)) {
                Event event = new Event();
                event.setSource("PAYROLL");
                event.setCategory("BATCH");
                event.setMachine("host1");
                event.setLevel(Event.Level.ERROR);
                event.setClientId(42);
                event.setUserId("alice");
                event.setShortDescription(text);
                event.setLongDescription("details");
                return new EchoService.Text(Long.toString(eventService.create(event)));
            }
            // The first message gives its recipients, subject and content directly; the second
            // names a template, a localization and a NAME parameter instead of content.
            Message plain = new Message();
            plain.setLanguage('F');
            plain.getRecipients().addAll(Arrays.asList("a@example.org", "b@example.org"));
            plain.getCcRecipients().add("c@example.org");
            plain.setSubject("Payslip");
            plain.setContent(text);
            Message template = new Message();
            template.setLanguage('U');
            template.getBccRecipients().add("d@example.org");
            template.setTemplate("WELCOME");
            template.setLocalization("FR");
            template.getParameters().put("NAME", "Alice");
            messagingService.send(Arrays.asList(plain, template));
            return new EchoService.Text("sent");
        } catch (EventException e) {
            ServiceException failure = new ServiceException(e.getMessage());
            failure.initCause(e);
            throw failure;
        } catch (IOException e) {
            throw new ServiceException(e.getMessage());
        }
    }
}
