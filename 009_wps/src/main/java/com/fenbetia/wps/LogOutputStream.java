package com.fenbetia.wps;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that collects the written characters and logs them on close
 */
final class LogOutputStream extends OutputStream
{
	
	final Logger logger;
	final LogLevel session;
	final StringBuilder buffer;
		
	public LogOutputStream(Logger logger, LogLevel session)
	{
		int counter = LogLevel.counter;
		this.logger = logger;
		this.session = session;
		this.buffer = new StringBuilder();
		if (Logger.state) {
			counter++;
			LogLevel.counter = counter;
		}
	}
	
	@Override
	public void write(int b) throws IOException
	{
		buffer.appendCodePoint(b);
	}

	@Override
	public void close()
	{
		if (buffer.length() > 0) {
			logger.log(session, buffer.toString());
		}
	}
}
