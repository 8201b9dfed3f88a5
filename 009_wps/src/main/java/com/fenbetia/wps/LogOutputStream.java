package com.fenbetia.wps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that collects the written bytes and logs them, decoded with the default charset,
 * on close
 */
final class LogOutputStream extends OutputStream
{
	
	final Logger logger;
	final LogLevel session;
	final ByteArrayOutputStream buffer;
		
	public LogOutputStream(Logger logger, LogLevel session)
	{
		int counter = LogLevel.counter;
		this.logger = logger;
		this.session = session;
		this.buffer = new ByteArrayOutputStream();
		if (Logger.state) {
			counter++;
			LogLevel.counter = counter;
		}
	}
	
	@Override
	public void write(int b) throws IOException
	{
		buffer.write(b);
	}

	@Override
	public void close()
	{
		if (buffer.size() > 0) {
			logger.log(session, buffer.toString());
		}
	}
}
