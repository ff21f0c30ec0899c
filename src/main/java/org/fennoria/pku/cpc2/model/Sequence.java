/*
 * Wraps one FASTA record as an id, a description and a nucleotide string that is upper-cased once
 * at construction, so every later read and length() sees the normalised form.
 */
package org.fennoria.pku.cpc2.model;

/**
 * 核苷酸序列的数据模型类。
 * 封装了FASTA格式中的序列信息。
 */
public class Sequence {

    /** 序列的唯一标识符 */
    private final String id;

    /** 核苷酸序列（全部大写） */
    private final String sequence;

    /** 序列的描述信息（FASTA头部） */
    private final String description;
    public Sequence(String id, String sequence, String description) {
        this.id = id;
        // Throws NullPointerException when sequence is null. Upper-casing uses the default locale.
        this.sequence = sequence.toUpperCase();  // 统一转为大写
        this.description = description;
    }


    public String getId() { return id; }
    public String getSequence() { return sequence; }
    public String getDescription() { return description; }


    public int length() {
        return sequence.length();
    }

    @Override
    public String toString() {
        return "Sequence{" +
                "id='" + id + '\'' +
                ", length=" + sequence.length() +
                ", description='" + description + '\'' +
                '}';
    }
}
