package com.dralatec.traceback.internal;

/**
 * Holds a name together with a numbered, labelled revision.
 */
public final class ModuleDescriptor {
	public static final class Revision {
		public Revision(int number, String name) {
			this.number = number;
			this.label = name;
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
