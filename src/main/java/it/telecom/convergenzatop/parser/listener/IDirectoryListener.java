/*
 * Declares no members; DirectoryListener implements it as a type.
 */
package it.telecom.convergenzatop.parser.listener;

public interface IDirectoryListener {

}
