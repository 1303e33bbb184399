package com.lorsatia.transform;

/**
 * A class to represent different types of object that 
 * the software uses as sources for processing.
 * @exclude
 */
public class SourceKind {
	private final String label;
	private SourceKind(String l) {label = l;}
	public String toString() { return label;}
	public static final SourceKind UNDEFINED = new SourceKind("UNDEFINED");
	public static final SourceKind TEMPLATES = new SourceKind("TEMPLATES");
	public static final SourceKind CLASS = new SourceKind("CLASS");
	public static final SourceKind URL = new SourceKind("URL");
	public static final SourceKind FILE = new SourceKind("FILE");
}
