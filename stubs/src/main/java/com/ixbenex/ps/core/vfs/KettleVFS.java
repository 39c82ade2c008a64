// Stand-in for the workflow host's virtual file system access (the host is not in this repo), over commons-vfs2.
package com.ixbenex.ps.core.vfs;

import com.ixbenex.ps.core.exception.ProcessStudioFileException;
import com.ixbenex.ps.core.variables.VariableSpace;

import java.io.File;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;

public class KettleVFS {
	public static FileObject getFileObject(String path, VariableSpace space) throws ProcessStudioFileException {
		String name = space == null ? path : space.environmentSubstitute(path);
		try {
			String uri = name.contains("://") ? name : new File(name).getAbsoluteFile().toURI().toString();
			return VFS.getManager().resolveFile(uri);
		} catch (FileSystemException e) {
			throw new ProcessStudioFileException("Unable to get VFS File object for filename '" + name + "' : " + e.getMessage());
		}
	}
}
