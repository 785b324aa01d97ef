package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.dispatcher.response.SimpleResponseHandler;
import com.quatetro.io.HRReaderHelper;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Service used to retrieve information about fixes applied on the programs requested by the client.
 * 
 * Response format:
 * 
 * <pre>
 * &lt;NB_OF_PROGRAMS&gt;&lt;FIRST_PROGRAM_NAME&gt;&lt;NB_OF_FIXES&gt;&lt;FIRST_PROG_FIX_1&gt;1&lt;FIRST_PROG_FIX_2&gt;1...&lt;SECOND_PROGRAM_NAME&gt;...
 * </pre>
 * 
 * <ul>
 * <li><b>&lt;NB_OF_PROGRAMS&gt;</b> : number of programs, 3 digits</li>
 * <li><b>&lt;FIRST_PROGRAM_NAME&gt;</b> : name of the program, 8 chars</li>
 * <li><b>&lt;NB_OF_FIXES&gt;</b> : number of fixes applied on the program, 3 digits</li>
 * <li><b>&lt;FIRST_PROG_FIX_1&gt;</b> : name of the fix applied on the program, right trailing spaces up to 8 chars</li>
 * <li><b>&lt;FIRST_PROG_FIX_2&gt;</b> : another name of the fix applied on the program</li>
 * </ul>
 */
public class GetProgramFixesService extends ContextAwareService {

	public GetProgramFixesService() {
		super("*FIXMON");
	}
	
	protected void processConcrete(ServiceMessage serviceMessage, HRReaderHelper reader) throws ServiceException 
	{
		try
		{
			reader.skip(ServiceMessage.HEADER_LENGTH); // unused bytes;
			int nbOfPrograms = Integer.parseInt(reader.readString(3));

			StringBuffer response = new StringBuffer(
					StringUtils.leftPad(Integer.toString(nbOfPrograms), 3, '0')
			);
			
			for (int iter = 0; iter < nbOfPrograms; iter++)
			{
				String program = reader.readString(8); // OpenHR manages 8 chars program names
				response.append(program);
				
				String[] fixes = getContext().getFixManager().getProgramFixes(program);
				response.append(StringUtils.leftPad(Integer.toString(fixes.length), 3, '0'));
				
				for (int i = 0; i < fixes.length; i++)
					response.append(StringUtils.rightPad(fixes[i], 8, ' ') + "1");
			}
			
			if (logger.isDebugEnabled())
				logger.debug("Response to monitor fixes service is <" + response.toString() + ">");
			
			SimpleResponseHandler responseHandler = new SimpleResponseHandler(serviceMessage, response.toString());
			responseHandler.handleResponse();
		}
		catch (IOException ex)
		{
			throw new ServiceException("I/O error when processing service", ex);
		}
	}
}
