package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.dispatcher.response.SimpleResponseHandler;
import com.quatetro.io.HRReaderHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Do the same as {@link GetProgramFixesService} but for server fixes.
 * 
 * Response format:
 * 
 * <pre>
 * &lt;NB_FIXES&gt;&lt;FIRST_FIX_NAME&gt;&lt;SUCCEED_INSTALLED&gt;&lt;2ND_FIX_NAME&gt;...
 * </pre>
 * 
 * <ul>
 * <li><b>&lt;NB_FIXES&gt;</b> : number of fixes</li>
 * <li><b>&lt;FIRST_FIX_NAME&gt;</b> : name of the fix, 8 chars</li>
 * <li><b>&lt;SUCCEED_INSTALLED&gt;</b> : 1 if FIRST_FIX_NAME is installed, 0 otherwise</li>
 * <li><b>&lt;2ND_FIX_NAME&gt;</b> : another name of a fix</li>
 * </ul>
 */
public class GetServerFixesService extends ContextAwareService {

	public GetServerFixesService() {
		super("*FIXBHR");
	}
	
	protected void processConcrete(ServiceMessage serviceMessage, HRReaderHelper reader) throws ServiceException 
	{
		try
		{
			Set<String> serverFixes = getContext().getFixManager().getInstalledServerFixes();
			reader.skip(ServiceMessage.HEADER_LENGTH); // unused bytes;
			String nbOfFixes = reader.readString(3);
			
			if (nbOfFixes.equals("***"))
			{
				// dispatcher return all fixes
				StringBuffer response = new StringBuffer(256);
				response.append(StringUtils.leftPad(Integer.toString(serverFixes.size()), 3, '0'));
				
				Iterator<String> iter = serverFixes.iterator();
				while (iter.hasNext())
				{
					String curFix = iter.next();
					response.append(StringUtils.rightPad(curFix, 8, ' ') + "1");
				}
				
				if (logger.isDebugEnabled())
					logger.debug("Response to BHR fixes service is <" + response.toString() + ">");

				SimpleResponseHandler responseHandler = new SimpleResponseHandler(serviceMessage, response.toString());
				responseHandler.handleResponse();
			}
			else
			{
				// client sends the names of the fixes to check
				// Format returned : <NB_OF_FIXES><FIXE_NAME_1><IS_INSTALLED><FIXE_NAME_2><IS_INSTALLED>...
				SimpleResponseHandler responseHandler = new SimpleResponseHandler(serviceMessage);
				responseHandler.append(nbOfFixes, 3);
				
				for (int iter = 0; iter < Integer.parseInt(nbOfFixes); iter++)
				{
					String fixName = reader.readString(8);
					responseHandler.append(fixName, 8);
					
					boolean found = false;
					Iterator<String> existingFixes = serverFixes.iterator();
					while (existingFixes.hasNext())
					{
						String curFix = existingFixes.next();
						if (curFix.trim().equals(fixName.trim()))
						{
							found = true;
							break;
						}
					}
					responseHandler.append(found ? "1" : "0", 1);
				}
				
				responseHandler.handleResponse();
			}
		}
		catch (IOException ex)
		{
			throw new ServiceException("I/O error when processing service", ex);
		}
	}
}
