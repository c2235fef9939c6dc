package co.midalor.sdk.internal.util;

import android.os.Bundle;
import android.util.Pair;

import co.midalor.util.logger.RaveLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Convenience methods for working with {@link Bundle}s
 */
public class BundleUtils {
	
	private static final String TAG = BundleUtils.class.getSimpleName();

	/**
	 * Converts the indicated bundle to a binary representation
	 * @param bundle	The bundle to serialize
	 * @return	The binary representation of the bundle
	 */
	public static byte [] serializeBundle(Bundle bundle) {
		byte [] buf = null;
		if (bundle != null) {
			BundleWrapper wrapper = new BundleWrapper(bundle);
			ByteArrayOutputStream out =  new ByteArrayOutputStream();
			ObjectOutput objOut;
			try {
				objOut = new ObjectOutputStream(out);
				wrapper.writeExternal(objOut);
				buf = out.toByteArray();
			} catch (IOException e) {}
		}
		return buf;
	}
	
	/**
	 * Converts the indicated binary data to a {@link Bundle}
	 * @param data	The binary data
	 * @return		The {@link Bundle}
	 */
	public static Bundle deserializeBundle(byte [] data) {
		Bundle bundle = null;
		if (data != null) {
			BundleWrapper wrapper = new BundleWrapper();
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			ObjectInput objIn;
			try {
				objIn = new ObjectInputStream(in);
				wrapper.readExternal(objIn);
			} catch (IOException e) {}
			bundle = wrapper.bundle;
		}
		return bundle;
	}
	
	/**
	 * Wrapper class for {@link Bundle}s
	 * These are unwieldy and unfortunately require a bit of work to convert to binary format.
	 */
	private static class BundleWrapper implements Externalizable {
		
		private final Bundle bundle;
		
		/**
		 * Constructs the wrapper & caches the specified bundle
		 * @param bundle	The bundle to wrap
		 */
		public BundleWrapper(Bundle bundle) {
			this.bundle = bundle;	
		}
		
		/**
		 * No-args constructor necessary so Externalizable can work
		 */
		public BundleWrapper() {
			bundle = new Bundle();
		}

		/**
		 * Populates the wrapped bundle from the specified input stream
		 */
		@Override
		public void readExternal(ObjectInput objIn) {
			int count = 0;
			try {
				count = objIn.readInt();
			} catch (IOException e) {}
			bundle.clear();
			for (int i=0; i<count; i++) {
				String entry = null;
				Object object = null;
				try {
					entry = objIn.readUTF();
				} catch (IOException e) {}
				try {
					object = objIn.readObject();
				} catch (ClassNotFoundException e) {
					RaveLog.e(TAG, e.getMessage(), e);
				} catch (IOException e) {}
				if (object instanceof Serializable && entry != null) {
					bundle.putSerializable(entry, (Serializable)object);
				}
			}
		}

		/**
		 * Writes out a binary representation of the wrapped bundle to the specified output stream
		 */
		@Override
		public void writeExternal(ObjectOutput objOut) {
			
			// We have to build a list of entries first so we can write the count
			Set<String> keys = bundle.keySet();
			List<Pair<String, Serializable>> content = new ArrayList<Pair<String, Serializable>>(keys.size());
			for (String key : keys) {
				Serializable o = bundle.getSerializable(key);
				if (o != null) {
					content.add(new Pair<String, Serializable>(key, o));
				}
			}
			
			// Write out the count
			try {
				objOut.writeInt(content.size());
			} catch (IOException e) {
				return;
			}
			
			// Write out content
			for (Pair<String, Serializable> entry : content) {
				try {
					objOut.writeUTF(entry.first);
					objOut.writeObject(entry.second);
				} catch (IOException e) {}
			}
			
		}
		
	}
	
}
