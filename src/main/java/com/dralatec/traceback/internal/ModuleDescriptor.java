package com.dralatec.traceback.internal;

/**
 * Holds an HTTP response: its body as the name, and its status code and message as the
 * revision's number and label.
 */
public final class ModuleDescriptor {
	public static final class Revision {
		public Revision(int number, String label) {
			this.number = number;
			this.label = label;
		}

		private int number;
		private String label;

		public int getNumber() {
			return number;
		}

		public String getLabel() {
			return label;
		}
	}

	private String name;
	private Revision revision;

	public ModuleDescriptor(String name, int revision, String label) {
		this.name = name;
		this.revision = new Revision(revision, label);
	}

	public String getName() {
		return name;
	}

	public Revision getRevision() {
		return revision;
	}
}
