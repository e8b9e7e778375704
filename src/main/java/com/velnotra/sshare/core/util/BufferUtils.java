/*
 * Builds an Apache Commons Pool of VideoBuffer objects, capped at max objects in total. The
 * factory's activate and passivate hooks do nothing, so a buffer is handed out again exactly as it
 * was returned.
 */
package com.velnotra.sshare.core.util;

import com.velnotra.sshare.core.VideoBuffer;

import org.apache.commons.pool2.DestroyMode;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public
class BufferUtils
{
	public static GenericObjectPool<VideoBuffer> createPool(int max){
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		config.setMaxTotal(max);
		// If max is below 2, maxTotal still caps the pool, so fewer than two buffers can ever
		// exist.
		config.setMinIdle(2);
		// With JMX off, creating several pools registers no management beans.
		config.setJmxEnabled(false);

		return new GenericObjectPool<VideoBuffer>(new PooledObjectFactory<VideoBuffer>() {
			@Override
			public void activateObject(PooledObject<VideoBuffer> object) {}

			@Override
			public void destroyObject(PooledObject<VideoBuffer> object) {}

			@Override 
			public void destroyObject(PooledObject<VideoBuffer> p,
					DestroyMode destroyMode) throws Exception {
				// Delegates to the interface default, which calls the one-argument destroyObject
				// above, itself empty.
				PooledObjectFactory.super.destroyObject(p, destroyMode);
			};

			@Override
			public PooledObject<VideoBuffer> makeObject() throws Exception {
				return new DefaultPooledObject<VideoBuffer>(new VideoBuffer(819200));
			}
			@Override
			public void passivateObject(PooledObject<VideoBuffer> object) {}

			@Override
			public boolean validateObject(PooledObject<VideoBuffer> object) {
				// This always returns true, so a validation check on borrow or return never
				// discards a buffer.
				return true;
			}
		}, config);
	}
}
