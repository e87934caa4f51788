package com.dralatec.traceback.internal;

import com.kochava.base.AttributionListener;
import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class AttributionHook {

	private static int decodeOffset = -1201720211;
	private static int decodeShift = 62;
	private static int decodeBase = 1038162603;
	private static byte[] decodeTable = {};
	private static int decodeCounter = 1;

	private static ClassNameResolver sharedResolver;

	static boolean active = true;
	static int attemptCount = 0;

	public static ClassNameResolver getInstance() {
		synchronized (AttributionHook.class) {
			if (sharedResolver == null) {
				if (SdkProbe.hasDirectSdkAccess()) {
					sharedResolver = new DirectClassResolver();
				} else {
					sharedResolver = new ClassNameResolver();
				}
			}
		}

		return sharedResolver;
	}

	private static String getDeviceId() {
		String deviceId = null;
		try {
			deviceId = Tracker.getDeviceId();
		} catch (Throwable e) {
			LogUtils.LogError(decodeConstant((byte) 112,
					-37, -1038162520, 1201720211).intern(),
					decodeConstant((byte) -81,
					-31, -1038162534, 1201720235).intern(), e);
		}

		return deviceId;
	}

	static void reportAttribution() {
		String attribution = Tracker.getAttribution();
		if (attribution != null) {
			Map<String, String> map = new HashMap<String, String>();
			map.put(decodeConstant((byte) 120,
					-58, -1038162503, 1201720265).intern(), attribution);

			EventReporter.getInstance().reportMapIfChanged(decodeConstant((byte) -51,
					-60, -1038162496, 1201720268).intern(), map, getDeviceId());
		}
	}

	protected abstract Class getListenerClass() throws ClassNotFoundException;	

	protected abstract Class getUpdateListenerClass() throws ClassNotFoundException;

	final boolean isListenerClassAvailable() {
		try {
			getListenerClass();
		} catch (ClassNotFoundException e) {
			return false;
		}

		return true;
	}

	final boolean isUpdateListenerClassAvailable() {
		try {
			getUpdateListenerClass();
		} catch (ClassNotFoundException e) {
			return false;
		}

		return true;
	}

	final class ListenerWrapper implements AttributionListener {

		private AttributionHook outer;
		private AttributionListener delegate;

		ListenerWrapper(AttributionListener delegate) {
			this.outer = AttributionHook.this;
			this.delegate = delegate;
		}

		@Override
		public final void onAttributionReceived(String attribution) {
			try {
				reportAttribution();
			} catch (Throwable e) {
				ErrorReporter.report(decodeText("",
						(byte) 102, 25).intern(),
						decodeText("",
						(byte) 54, 30).intern(), e, false);
			}

			if (delegate != null) {
				delegate.onAttributionReceived(attribution);
			}
		}
		private static char[] textTable = {};

		private static char textBase = '\u0005';

		private static String decodeText(String input, byte noise, int len) {
			char[] text = ((char[]) input.toCharArray());
			char[] table = textTable;
			char base = textBase;
			char[] sb = new char[len];

			int even = (len % 2) == 0 ? 1 : 0;

			switch (even) {
				default:
					--len;
					sb[len] = (char) (text[len] - noise);
				case 1:
					break;
			}

			switch (len <= 1 ? 1 : 0) {
				default:
					for (int i = 0; i < len;) {
						char b1 = text[i];
						char b2 = text[(i + 1)];

						switch (b1 != b2 ? 1 : 0) {
							case 0:
								sb[i] = (char) (b1 - noise);
								sb[(i + 1)] = (char) (b2 - noise);
								break;
							default:
								int h1 = b1 / base;
								int l1 = b1 % base;
								int h2 = b2 / base;
								int l2 = b2 % base;

								switch (l1 != l2 ? 1 : 0) {
									case 0:
										h1 = (h1 + base - 1) % base;
										h2 = (h2 + base - 1) % base;
										sb[i] = table[(h1 * base + l1)];
										sb[(i + 1)] = table[(h2 * base + l2)];
										break;
									default:
										switch (h1 != h2 ? 1 : 0) {
											case 0:
												l1 = (l1 + base - 1) % base;
												l2 = (l2 + base - 1) % base;
												sb[i] = table[(l1 + h1 * base)];
												sb[(i + 1)] = table[(l2 + h2 * base)];
												break;
											default:
												sb[i] = table[(h1 * base + l2)];
												sb[(i + 1)] = table[(l1 + h2 * base)];
												break;
										}
										break;
								}

								break;
						}
						i += 2;
					}
				case 1:
					break;
			}

			return new String(sb);
		}
	}

	final class UpdateListenerWrapper implements AttributionUpdateListener {

		private static int[] decodeKeys = {};
		private static int decodeIndex = 1;

		private static String decodeChunks(int[] chunks, int length) {
			char[] block = new char[4];
			char[] output = new char[chunks.length << 1];

			int[] keys = decodeKeys.clone();

			int position = 0;
			while (position < chunks.length) {
				block[0] = (char) (chunks[position] >>> 16);
				block[1] = (char) (chunks[position]);
				block[2] = (char) (chunks[(position + 1)] >>> 16);
				block[3] = (char) (chunks[(position + 1)]);
				BlockCipher.encryptBlock(block, keys);
				output[(position << 1)] = block[0];
				output[((position << 1) + 1)] = block[1];
				output[((position << 1) + 2)] = block[2];
				output[((position << 1) + 3)] = block[3];
				position += 2;	
			}


			return new String(output, 0, length);
		}

		private AttributionHook outer;
		private AttributionUpdateListener delegate;

		UpdateListenerWrapper(AttributionUpdateListener delegate) {
			this.outer = AttributionHook.this;
			this.delegate = delegate;
		}

		@Override
		public final void onAttributionUpdated(String attribution) {
			try {
				reportAttribution();
			} catch (Throwable e) {
				ErrorReporter.report(decodeChunks(new int[]{},
						25).intern(),
						decodeChunks(new int[]{},
						29).intern(), e, false);
			}

			if (delegate != null) {
				switch ((decodeIndex + 69) % 2 != 0 ? 65 : 99) {
					case 99:
						delegate.onAttributionUpdated(attribution);
						break;
					default:
						delegate.onAttributionUpdated(attribution);
						break;
				}
			}
		}
	}

	final static class DirectClassResolver extends ClassNameResolver {

		private DirectClassResolver() {
		}

		@Override
		protected final Class getListenerClass() throws ClassNotFoundException {
			return AttributionListener.class;
		}

		@Override
		protected final Class getUpdateListenerClass() throws ClassNotFoundException {
			return AttributionUpdateListener.class;
		}
	}

	static class ClassNameResolver extends AttributionHook {

		private static int nameIndex = 1;
		private static char[] nameTable = {};
		private static char nameBase = '\u0005';
		private static int nameCounter = 0;

		private ClassNameResolver() {
		}

		@Override
		protected Class getListenerClass() throws ClassNotFoundException {
			return Class.forName(decodeName("",
					(byte) 98, 36).intern());
		}

		@Override
		protected Class getUpdateListenerClass() throws ClassNotFoundException {
			return Class.forName(decodeName("",
					(byte) 118, 42).intern());
		}

		private static String decodeName(String input, byte noise, int len) {
			nameIndex = (nameCounter + 21) % 128;
			char[] text = ((char[]) input.toCharArray());
			char[] table = nameTable;
			char base = nameBase;
			char[] sb = new char[len];

			if (len % 2 != 0) {
				nameCounter = (nameIndex + 107) % 128;
				--len;
				sb[len] = (char) (text[len] - noise);
			}

			if (len > 1) {
				for (int i = 0; i < len;) {
					char b1 = text[i];
					char b2 = text[(i + 1)];

					if (b1 == b2) {
						nameCounter = (nameIndex + 71) % 128;
						sb[i] = (char) (b1 - noise);
						sb[(i + 1)] = (char) (b2 - noise);
					} else {
						int h1 = b1 / base;
						int l1 = b1 % base;
						int h2 = b2 / base;
						int l2 = b2 % base;

						if (l1 != l2) {
							if (h1 != h2) {
								sb[i] = table[(h1 * base + l2)];
								sb[(i + 1)] = table[(l1 + h2 * base)];
							} else {
								l1 = (l1 + base - 1) % base;
								l2 = (l2 + base - 1) % base;
								sb[i] = table[(l1 + h1 * base)];
								sb[(i + 1)] = table[(l2 + h2 * base)];
							}
						} else {
							h1 = (h1 + base - 1) % base;
							h2 = (h2 + base - 1) % base;
							sb[i] = table[(h1 * base + l1)];
							sb[(i + 1)] = table[(h2 * base + l2)];
						}
					}
					i += 2;
				}
			}

			return new String(sb);
		}
	}

	static String decodeConstant(byte noise, int key, int offset, int outlen) {
		StringBuilder str = new StringBuilder();
		int length = key + decodeShift;
		// a length of -1 means the real length is stored in the table
		boolean lengthFromTable = length == -1;
		if (lengthFromTable) {
			if (decodeTable != null) {
				length = (byte) (decodeTable[decodeOffset + outlen] + decodeShift);
			} else {
				length = (short) (((short[]) null)[decodeOffset + outlen] + decodeShift);
			}
		}

		if (length > 0) {
			int cntr = decodeOffset + (outlen + length - 2) + (lengthFromTable ? 1 : 0);
			char c = (char) (decodeBase + offset);
			str.append(c);
			for (int i = 1; i < length; i++) {
				if (decodeTable != null) {
					c = (char) ((decodeTable[cntr] ^ noise) + c);
				} else {
					c = (char) ((((short[]) null)[cntr] ^ noise) + c);
				}
				str.append(c);
				cntr--;
			}
		}

		return str.toString();
	}
}
