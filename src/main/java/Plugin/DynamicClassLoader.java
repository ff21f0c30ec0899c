package Plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Loads classes from .class files in one directory on disk. A class is looked up first through the
 * parent loader, then as its package path below the directory, then as its simple name in the
 * directory itself.
 */
public class DynamicClassLoader extends ClassLoader {

    private final File dir;

    public DynamicClassLoader(String dir) {
        super(DynamicClassLoader.class.getClassLoader());
        this.dir = new File(dir);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        File classFile = new File(dir, name.replace('.', File.separatorChar) + ".class");
        if (!classFile.isFile()) {
            classFile = new File(dir, name.substring(name.lastIndexOf('.') + 1) + ".class");
        }
        try {
            byte[] bytes = Files.readAllBytes(classFile.toPath());
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException ex) {
            throw new ClassNotFoundException(name, ex);
        }
    }
}
