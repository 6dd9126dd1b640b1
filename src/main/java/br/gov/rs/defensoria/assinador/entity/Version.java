/*
 * Holds three strings: the build version, the commit id and the Java version. They are set once in
 * the constructor and read back through getters only, since the class has no setters.
 */
package br.gov.rs.defensoria.assinador.entity;

/**
 * Response body of /version.
 */
public class Version {

    private String version;
    private String commitId;
    private String javaVersion;

    public Version(String version, String commitId, String javaVersion) {
        this.version = version;
        this.commitId = commitId;
        this.javaVersion = javaVersion;
    }

    public String getVersion() {
        return version;
    }

    public String getCommitId() {
        return commitId;
    }

    public String getJavaVersion() {
        return javaVersion;
    }
}
