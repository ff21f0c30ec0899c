/*
 * Runs one end-to-end check against the BLAST service: it submits a fixed protein query for
 * Oryza_sativa, waits for the job, takes the first hit ID from the XML results, then asks
 * SequenceFetchService for that gene's sequence in four sequence types and prints each outcome.
 * BlastService and SequenceFetchService share one BlastApiClient, and the job ID returned by the
 * submission is the key every later call needs, so the steps must run in this order. Results go to
 * standard output; any failure before the per-type loop ends the whole run.
 */
package com.dravitor.blastclient.test;

import com.dravitor.blastclient.core.BlastApiClient;
import com.dravitor.blastclient.model.BlastRequest;
import com.dravitor.blastclient.model.BlastStatus;
import com.dravitor.blastclient.service.BlastService;
import com.dravitor.blastclient.service.SequenceFetchService;
import com.dravitor.blastclient.util.ImprovedBlastXmlConverter;
import com.dravitor.blastclient.util.LoggerUtil;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * 测试 transcript 类型的序列提取
 * 使用蛋白序列进行完整测试
 */
public class TestTranscriptExtraction {
    private static final Log logger = LoggerUtil.getLogger(TestTranscriptExtraction.class);

    public static void main(String[] args) {
        System.out.println("=== 测试 Transcript 类型序列提取 ===\n");

        try {
            // 初始化服务
            BlastApiClient client = BlastApiClient.createWithSelfSignedSupport();
            // Both services are built on the same client instance, so the job submitted through
            // blastService can be looked up again by sequenceFetchService.
            BlastService blastService = new BlastService(client);
            SequenceFetchService sequenceFetchService = new SequenceFetchService(client);

            // 查询用蛋白序列
            String starSequence = ">AT1G71830.1\n" +
                    "MESSYVVFILLSLILLPNHSLWLASANLEGDALHTLRVTLVDPNNVLQSWDPTLVNPCTW\n" +
                    "FHVTCNNENSVIRVDLGNAELSGHLVPELGVLKNLQYLELYSNNITGPIPSNLGNLTNLV\n" +
                    "SLDLYLNSFSGPIPESLGKLSKLRFLRLNNNSLTGSIPMSLTNITTLQVLDLSNNRLSGS\n" +
                    "VPDNGSFSLFTPISFANNLDLCGPVTSHPCPGSPPFSPPPPFIQPPPVSTPSGYGITGAI\n" +
                    "AGGVAAGAALLFAAPAIAFAWWRRRKPLDIFFDVPAEEDPEVHLGQLKRFSLRELQVASD\n" +
                    "GFSNKNILGRGGFGKVYKGRLADGTLVAVKRLKEERTPGGELQFQTEVEMISMAVHRNLL\n" +
                    "RLRGFCMTPTERLLVYPYMANGSVASCLRERPPSQPPLDWPTRKRIALGSARGLSYLHDH\n" +
                    "CDPKIIHRDVKAANILLDEEFEAVVGDFGLAKLMDYKDTHVTTAVRGTIGHIAPEYLSTG\n" +
                    "KSSEKTDVFGYGIMLLELITGQRAFDLARLANDDDVMLLDWVKGLLKEKKLEMLVDPDLQ\n" +
                    "TNYEERELEQVIQVALLCTQGSPMERPKMSEVVRMLEGDGLAEKWDEWQKVEILREEIDL\n" +
                    "SPNPNSDWILDSTYNLHAVELSGPR";

            System.out.println("步骤1: 提交BLAST任务");
            System.out.println("物种: Oryza_sativa");
            System.out.println("数据库类型: Protein\n");

            // 提交BLAST任务
            BlastRequest request = new BlastRequest();
            request.setSpecies("Oryza_sativa");
            request.setDatabaseType("Protein");
            request.setSequence(starSequence);
            request.setBlastType("auto");

            // The returned job ID is reused for waiting, for downloading the XML results and for
            // every sequence fetch below.
            String jobId = blastService.submitBlastJob(request);
            System.out.println("✓ 任务已提交, Job ID: " + jobId + "\n");

            // 等待任务完成
            System.out.println("步骤2: 等待任务完成...");
            BlastStatus status = blastService.waitForJobCompletion(jobId, 300000L, 5000L);

            // Any status other than completed ends main here, so no results are requested for a
            // job that did not finish.
            if (!status.isCompleted()) {
                System.out.println("✗ 任务未完成: " + status.getStatus());
                return;
            }

            System.out.println("✓ 任务完成\n");

            // 获取BLAST结果并提取geneID
            String xmlResult = blastService.getBlastResults(jobId, "xml");
            // At most five top hit IDs are asked for, but only the first one is used below.
            List<String> geneIds = ImprovedBlastXmlConverter.extractTopHitIds(xmlResult, 5);

            // Returning on an empty list keeps geneIds.get(0) from throwing
            // IndexOutOfBoundsException when the search found no hits.
            if (geneIds.isEmpty()) {
                System.out.println("✗ 未找到任何序列ID");
                return;
            }

            String testGeneId = geneIds.get(0);
            System.out.println("步骤3: 提取序列");
            System.out.println("序列ID: " + testGeneId);
            System.out.println();

            // 测试所有类型
            String[] sequenceTypes = {"CDS", "transcript", "gDNA", "CDS+intron"};

            // Each type has its own try block, so an exception for one type such as gDNA is
            // printed and the loop still goes on to CDS+intron.
            for (String seqType : sequenceTypes) {
                System.out.println("=".repeat(60));
                System.out.println("测试 sequence_type: " + seqType);
                System.out.println("=".repeat(60));

                try {
                    // Species and job ID must match the submission above so the fetch looks up the
                    // same search.
                    SequenceFetchService.SequenceFetchResponse response = sequenceFetchService.fetchSequence(
                            jobId, "Oryza_sativa", testGeneId, seqType, false, 0, false, 0, true);

                    if (response.isSuccess()) {
                        System.out.println("✓ 提取成功!");
                        System.out.println("  基因ID: " + response.getGeneId());
                        System.out.println("  物种: " + response.getSpecies());
                        System.out.println("  序列类型: " + response.getSequenceType());
                        System.out.println("  序列长度: " + response.getLength() + " bp");

                        // 显示前100个字符作为预览
                        if (response.getSequence() != null && response.getSequence().length() > 0) {
                            // The preview is capped at 100 characters: a 250-character sequence
                            // prints its first 100, a 40-character one prints all 40, and both are
                            // followed by "...".
                            String preview = response.getSequence().substring(0, Math.min(100, response.getSequence().length()));
                            System.out.println("  序列预览: " + preview + "...");
                        }
                    } else {
                        System.out.println("✗ 提取失败");
                        System.out.println("  错误信息: " + response.getError());
                    }
                } catch (Exception e) {
                    System.out.println("✗ 提取异常");
                    System.out.println("  异常信息: " + e.getMessage());
                    // The cause's message is printed only when one exists, since a wrapped
                    // exception often carries the useful detail there.
                    if (e.getCause() != null) {
                        System.out.println("  根本原因: " + e.getCause().getMessage());
                    }
                }
                System.out.println();
            }

            System.out.println("\n=== 测试完成 ===");

        } catch (Exception e) {
            // Reached for failures in client setup, submission, waiting or result download; the
            // stack trace is printed in addition to the message.
            System.out.println("✗ 测试过程中发生错误");
            System.out.println("错误: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
