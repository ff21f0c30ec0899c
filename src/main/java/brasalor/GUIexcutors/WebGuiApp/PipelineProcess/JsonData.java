/*
 * Holds one pipeline node's description as plain mutable fields: template, names, label, settings
 * for standard output and error with their ids and target lists, a parameter list and an info
 * text. Each field has a getter and setter that store and return the reference exactly as given,
 * with no checks. Null values are accepted, and a list passed in or handed out is the same object
 * the caller holds, so changes on either side are shared.
 */
package brasalor.GUIexcutors.WebGuiApp.PipelineProcess;

import java.util.List;

public class JsonData {

    private String template;
    private String name;
    private String customName;
    private String label;
    private String stdout;
    private String stdoutId;
    /**
     * Names of the targets that the standard output feeds; stays null until set.
     */
    private List<String> stdoutTo;
    /**
     * Error-stream counterpart of stdout, with its own id and target list below.
     */
    private String sterr;
    private String sterrId;
    private List<String> sterrTo;
    /**
     * Typed parameter entries of the node; their shape is defined by Parameter.
     */
    private List<Parameter> parameters;
    /**
     * Free text kept with the node; it has a getter and setter but is not part of toString.
     */
    private String info;

    @Override
    public String toString() {
        // Joins the other eleven fields in declaration order, with nulls printed as "null" and
        // lists printed through their own toString; info is left out.
        return "JsonData{"
                + "template=" + template
                + ", name=" + name
                + ", customName=" + customName
                + ", label=" + label
                + ", stdout=" + stdout
                + ", stdoutId=" + stdoutId
                + ", stdoutTo=" + stdoutTo
                + ", sterr=" + sterr
                + ", sterrId=" + sterrId
                + ", sterrTo=" + sterrTo
                + ", parameters=" + parameters
                + '}';
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
    
    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getStdout() {
        return stdout;
    }

    public void setStdout(String stdout) {
        this.stdout = stdout;
    }

    public String getStdoutId() {
        return stdoutId;
    }

    public void setStdoutId(String stdoutId) {
        this.stdoutId = stdoutId;
    }

    public List<String> getStdoutTo() {
        return stdoutTo;
    }

    public void setStdoutTo(List<String> stdoutTo) {
        this.stdoutTo = stdoutTo;
    }

    public String getSterr() {
        return sterr;
    }

    public void setSterr(String sterr) {
        this.sterr = sterr;
    }

    public String getSterrId() {
        return sterrId;
    }

    public void setSterrId(String sterrId) {
        this.sterrId = sterrId;
    }

    public List<String> getSterrTo() {
        return sterrTo;
    }

    public void setSterrTo(List<String> sterrTo) {
        this.sterrTo = sterrTo;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }
    
  
}
