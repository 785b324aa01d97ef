package com.quatetro.openhr.topology;

/**
 * A function of type {@link IFunction.Type#ARCHIVE_VOLUME}.
 */
public interface IArchiveVolumeFunction extends IFunction {

	/**
	 * @return how the volume is reached
	 */
	IFtpLink getFtpLink();
}
