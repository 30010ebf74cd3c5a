/*
 * During writeTo, the output stream is wrapped in a counter. After every write, the counter
 * reports the running total of bytes written to the listener, so a caller can show upload
 * progress. The listener is called on the writing thread and must not be null once writing starts.
 */
package com.eltera.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * 可监听上传进度的MultipartEntity：写出时统计已写字节数并通知监听器
 */
public class CustomMultipartEntity extends MultipartEntity {
	private final ProgressListener listener;

	public CustomMultipartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// A new counter is made on every call, so each writeTo starts counting from zero.
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

	public static interface ProgressListener {
		void transferred(long num);
	}

	public static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		private long transferred;

		public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		/**
		 * FilterOutputStream.write(byte[]) routes through this method, so whole-array writes are
		 * counted here too.
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The total is updated only after the underlying write returns, so a write that throws
			// is not counted.
			out.write(b, off, len);
			this.transferred += len;
			this.listener.transferred(this.transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			this.listener.transferred(this.transferred);
		}
	}
}
