/*
 * Collects mail-style messages and writes them as one send-messages request. addMessage validates
 * and stores the object returned by each message's clone(), and doWrite checks the batch size and
 * validates every stored message again before writing any message body. Each message is written
 * either as plain text ('T') or as a template with named parameters ('P'). The field widths used
 * in doWrite match the length limits that checkMessage enforces.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.dispatcher.service.messaging.Message;
import com.quatetro.openhr.exception.MessageException;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class HRMsgSendMessages extends HRMessage
{
    /**
     * Holds only validated clones, in the order they were added.
     */
    private List<Message> messages = new ArrayList<Message>();

    protected HRResult doCreateResult()
    {
        return new HRResultSendMessages();
    }

    public void doWrite() throws IOException
    {
        addHeaderWithInstance(MessageDescription.S_SEND_MESSAGES.getCode());

        // first, check content of the messages
        if (this.messages.isEmpty()) {
            throw new MessageException("There is no message to send");
        }
        // A batch must hold 1 to 99 messages, and the count is written in 2 positions below.
        if (this.messages.size() > 99) {
            throw new MessageException("There are too many messages ("
                    + this.messages.size() + ") to send (must be <= 99).");
        }
        // Any IllegalArgumentException from checkMessage is wrapped in a MessageException, so
        // callers of doWrite see one exception type for bad content.
        for (Message message : this.messages) {
            try {
                checkMessage(message);
            } catch (IllegalArgumentException iae) {
                throw new MessageException("Invalid message", iae);
            }
        }

        // second, write the content of the messages
        addULong(messages.size(), 2);
        for (Message message : this.messages) {
            addChar(message.getLanguage());
            // Each recipient list is joined with a bare comma, so recipients a and b become "a,b",
            // and is written as a variable string with width 4.
            addVarStr(StringUtils.join(message.getRecipients().iterator(),
                    ','), 4);
            addVarStr(
                    StringUtils
                            .join(message.getCcRecipients().iterator(), ','),
                    4);
            addVarStr(StringUtils.join(message.getBccRecipients().iterator(),
                    ','), 4);
            addVarStr(message.getSubject(), 4);
            // A blank template, including one made only of spaces, means a plain text message, so
            // checkMessage has already required content and no parameters for it.
            if (StringUtils.isBlank(message.getTemplate())) {
                addChar('T');
                addVarStr(message.getContent(), 4);
            } else {
                addChar('P');
                addString(message.getTemplate(), 8);
                addString(message.getLocalization(), 3);
                // Parameter names and values use the same widths, 15 and 185, that checkMessage
                // caps them at, and the count of at most 40 fits in 2 positions.
                addULong(message.getParameters().size(), 2);
                for (Map.Entry<String, String> entry : message.getParameters()
                        .entrySet()) {
                    addString(entry.getKey(), 15);
                    addString(entry.getValue(), 185);
                }
            }
        }

    }

    /**
     * Checks the content of a message. If the message is invalid, then throws an
     * IllegalArgumentException
     */
    private void checkMessage(Message message)
    {
        Validate.isTrue(message != null, "The given message is null");
        if (!StringUtils.isBlank(message.getTemplate())) {
            if (!StringUtils.isEmpty(message.getContent())) {
                throw new IllegalArgumentException(
                        "The given message has a template and a content set");
            }
            if (message.getParameters().size() > 40) {
                throw new IllegalArgumentException(
                        "The given message has too many parameters (must be <= 40 chars)");
            }
            for (Map.Entry<String, String> entry : message.getParameters()
                    .entrySet()) {
                String parameterName = entry.getKey();
                String parameterValue = entry.getValue();
                // length() is called on every key and value, so the parameter map must hold no
                // null keys or values.
                if (parameterName.length() > 15) {
                    throw new IllegalArgumentException("The given parameter name <"
                                    + parameterName
                                    + "> is too long (must be <= 15 chars)");
                }
                if (parameterValue.length() > 185) {
                    throw new IllegalArgumentException("The given parameter value <"
                                    + parameterValue
                                    + "> is too long (must be <= 185 chars)");
                }
            }
            if (!StringUtils.isBlank(message.getContent())) {
                throw new IllegalArgumentException(
                        "The given message has a defined content and template");
            }
        } else {
            // Without a template the message must carry non-empty content. Content made only of
            // spaces, such as "  ", counts as present here, while empty or null content falls to
            // the error below.
            if (!StringUtils.isEmpty(message.getContent())) {
                if (!message.getParameters().isEmpty()) {
                    throw new IllegalArgumentException(
                            "The given message has no template but has parameters");
                }
                // Text content is capped at 8000 characters, and a localization is accepted only
                // together with a template.
                if (message.getContent().length() > 8000) {
                    throw new IllegalArgumentException(
                            "The message's content is too long (must be <= 8000 chars)");
                }
                if (!StringUtils.isBlank(message.getLocalization())) {
                    throw new IllegalArgumentException(
                            "The given message has a defined localization");
                }
            } else if (StringUtils.isEmpty(message.getContent())) {
                throw new IllegalArgumentException(
                        "The given message has neither a template nor a content");
            }
        }
        
        // The limits are checked on lists joined with ", ", which is one character longer per
        // separator than the ',' join that doWrite writes, so the check is stricter than the
        // written text: three 10-character recipients measure 34 here but are written as 32.
        if (StringUtils.join(message.getRecipients().iterator(), ", ").length() > 2000) {
            throw new IllegalArgumentException(
                    "The list of recipients is too long (must be <= 2000 chars)");
        }
        if (StringUtils.join(message.getCcRecipients().iterator(), ", ").length() > 2000) {
            throw new IllegalArgumentException(
                    "The list of (cc) recipients is too long (must be <= 2000 chars)");
        }
        if (StringUtils.join(message.getBccRecipients().iterator(), ", ").length() > 1000) {
            throw new IllegalArgumentException(
                    "The list of (bcc) recipients is too long (must be <= 1000 chars)");
        }
        // A null subject passes this check.
        if (message.getSubject() != null && message.getSubject().length() > 500) {
            throw new IllegalArgumentException(
                    "The message's subject is too long (must be <= 500 chars)");
        }

        // At least one of the three lists must be non-empty; it does not matter which one holds
        // the addresses.
        if (message.getRecipients().isEmpty() && message.getCcRecipients().isEmpty()
                && message.getBccRecipients().isEmpty()) {
            throw new IllegalArgumentException("The message has no recipient");
        }
    }

    public String getMessageCode()
    {
        return MessageDescription.S_SEND_MESSAGES.getCode();
    }

    public String getProcessCode()
    {
        return "";
    }

    public void addMessage(Message message)
    {
        Validate.isTrue(message != null, "The given message is null");
        // The object returned by clone(), not the argument, is the one validated and stored.
        Message clone = (Message) message.clone();
        checkMessage(clone);
        messages.add(clone);
    }

    public void addMessages(Collection<Message> messages)
    {
        Validate.isTrue(messages != null, "The given collection is null");
        // Messages are added one by one, so if one fails validation the earlier ones stay added.
        for (Message message : messages) {
            addMessage(message);
        }
    }

    public List<Message> getMessages()
    {
        // Returns the shared immutable empty list when nothing was added; otherwise returns a new
        // ArrayList holding the same Message objects, so changes to the returned list do not
        // affect this request.
        if (this.messages.isEmpty()) {
            return Collections.emptyList();
        } else {
            return new ArrayList<Message>(messages);
        }
    }

}
