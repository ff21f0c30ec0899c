/*
 * Runs six console demonstrations of ThermalAlignmentAPI, in a fixed order from main, and each
 * prints its input primers and the returned ThermalResults. They show three ways of calling the
 * API: static methods with default conditions, a builder that sets salt, magnesium, dNTP and
 * primer concentrations before calculating, and an instance obtained from getDefault. Examples 2,
 * 3 and 5 decide pass or fail with the API's isDimerProblematic and isHairpinProblematic checks
 * against a 47.0 °C ceiling. The screening example ranks candidates by the higher of two melting
 * temperatures. The methods share no state, so each can also run alone.
 */
package examples;

import org.qualetec.algorithms.thal.ThermalAlignmentAPI;
import org.qualetec.algorithms.thal.ThermalResults;

/**
 * Usage examples for the Thermal Alignment API
 */
public class ThermalAlignmentExamples {

  /**
   * The examples do not depend on one another; the call order only sets the order of the printed
   * sections.
   */
  public static void main(String[] args) {
    System.out.println("=== Thermal Alignment API Examples ===\n");

    example1_BasicDimerCheck();
    example2_SelfDimerCheck();
    example3_HairpinCheck();
    example4_CustomConditions();
    example5_PrimerPairValidation();
    example6_HighThroughputScreening();
  }

  /**
   * Example 1: Basic primer dimer check
   */
  public static void example1_BasicDimerCheck() {
    System.out.println("=== Example 1: Basic Primer Dimer Check ===");

    String forwardPrimer = "GCATGCTAGCTGATCGATCG";
    // The reverse primer is the reverse complement of the forward one, so the two are
    // complementary along all 20 bases.
    String reversePrimer = "CGATCGATCAGCTAGCATGC";

    // Calculate dimer between two primers
    ThermalResults dimer = ThermalAlignmentAPI.calculateDimer(forwardPrimer, reversePrimer);

    System.out.println("Forward primer: " + forwardPrimer);
    System.out.println("Reverse primer: " + reversePrimer);
    System.out.println();
    System.out.println("Dimer analysis:");
    System.out.println("  " + ThermalAlignmentAPI.formatResult(dimer));
    // assessResult receives the same 47.0 ceiling used elsewhere, and its returned text is printed
    // unchanged.
    System.out.println("  " + ThermalAlignmentAPI.assessResult(dimer, 47.0));
    System.out.println();
  }

  /**
   * Example 2: Self-dimer check
   */
  public static void example2_SelfDimerCheck() {
    System.out.println("=== Example 2: Self-Dimer Check ===");

    String primer = "GCATGCTAGCTGATCGATCG";

    // Takes a single sequence, unlike calculateDimer.
    ThermalResults selfDimer = ThermalAlignmentAPI.calculateSelfDimer(primer);

    System.out.println("Primer: " + primer);
    System.out.println();
    System.out.println("Self-dimer analysis:");
    System.out.println("  " + ThermalAlignmentAPI.formatResult(selfDimer));

    // The API makes the comparison against the ceiling; this branch only picks the message.
    if (ThermalAlignmentAPI.isDimerProblematic(selfDimer, 47.0)) {
      System.out.println("  ⚠️  WARNING: Self-dimer Tm is too high!");
    } else {
      System.out.println("  ✅ OK: Self-dimer Tm is acceptable");
    }
    System.out.println();
  }

  /**
   * Example 3: Hairpin structure check
   */
  public static void example3_HairpinCheck() {
    System.out.println("=== Example 3: Hairpin Structure Check ===");

    // Primer that could form a hairpin
    String primer = "GCGCATATATGCGC"; // Palindrome-like sequence

    // The sequence equals its own reverse complement.
    ThermalResults hairpin = ThermalAlignmentAPI.calculateHairpin(primer);

    System.out.println("Primer: " + primer);
    System.out.println();
    System.out.println("Hairpin analysis:");
    System.out.println("  " + ThermalAlignmentAPI.formatResult(hairpin));

    // Uses isHairpinProblematic rather than isDimerProblematic, with the same 47.0 ceiling.
    if (ThermalAlignmentAPI.isHairpinProblematic(hairpin, 47.0)) {
      System.out.println("  ⚠️  WARNING: Hairpin Tm is too high!");
      System.out.println("  This primer may not work well in PCR");
    } else {
      System.out.println("  ✅ OK: Hairpin Tm is acceptable");
    }
    System.out.println();
  }

  /**
   * Example 4: Custom reaction conditions
   */
  public static void example4_CustomConditions() {
    System.out.println("=== Example 4: Custom Reaction Conditions ===");

    String primer1 = "GCATGCAT";
    // primer2 is the reverse complement of primer1. All three calculations in this example use
    // this pair, so only the conditions differ between them.
    String primer2 = "ATGCATGC";

    // Standard conditions (default: 50mM Na+, 50nM primer)
    System.out.println("Standard conditions (50mM Na+, 50nM primers):");
    ThermalResults standardResult = ThermalAlignmentAPI.calculateDimer(primer1, primer2);
    // temp is read directly from the result and printed with two decimals.
    System.out.println("  Tm: " + String.format("%.2f", standardResult.temp) + "°C");
    System.out.println();

    // High salt conditions
    System.out.println("High salt conditions (150mM Na+, 50nM primers):");
    // A fresh builder for this calculation; only the Na+ value changes to 150.0, while primer
    // concentration stays at 50.0, so the output can be compared with the standard run.
    ThermalResults highSaltResult = ThermalAlignmentAPI.builder()
        .saltConcentration(150.0)
        .primerConcentration(50.0)
        .calculateDimer(primer1, primer2);
    System.out.println("  Tm: " + String.format("%.2f", highSaltResult.temp) + "°C");
    System.out.println("  (Higher Tm due to increased salt)");
    System.out.println();

    // With Mg2+ and dNTPs
    System.out.println("With Mg2+ (50mM Na+, 2mM Mg2+, 0.8mM dNTP):");
    // Sets all four concentrations, with salt and primer at the standard values, so any difference
    // from the first run comes from the Mg2+ and dNTP settings.
    ThermalResults mgResult = ThermalAlignmentAPI.builder()
        .saltConcentration(50.0)
        .magnesiumConcentration(2.0)
        .dntpConcentration(0.8)
        .primerConcentration(50.0)
        .calculateDimer(primer1, primer2);
    System.out.println("  Tm: " + String.format("%.2f", mgResult.temp) + "°C");
    System.out.println("  (Mg2+ stabilizes duplex)");
    System.out.println();
  }

  /**
   * Example 5: Complete primer pair validation
   */
  public static void example5_PrimerPairValidation() {
    System.out.println("=== Example 5: Complete Primer Pair Validation ===");

    // Each of the six checks below prints its formatted result and then a verdict line.
    String forwardPrimer = "AGCTGATCGATCGTAGCTAG";
    String reversePrimer = "GCTAGCTAGCTGATCGATCG";

    System.out.println("Forward primer: " + forwardPrimer);
    System.out.println("Reverse primer: " + reversePrimer);
    System.out.println();

    // One ceiling for all six checks, so changing it moves the dimer, hairpin and 3' end limits
    // together.
    double maxAcceptableTm = 47.0;
    // Set by any failing check and never reset, so a single problem among the six marks the whole
    // pair as failing.
    boolean hasProblems = false;

    // 1. Check forward primer self-dimer
    System.out.println("1. Forward primer self-dimer:");
    ThermalResults fwdSelfDimer = ThermalAlignmentAPI.calculateSelfDimer(forwardPrimer);
    System.out.println("   " + ThermalAlignmentAPI.formatResult(fwdSelfDimer));
    if (ThermalAlignmentAPI.isDimerProblematic(fwdSelfDimer, maxAcceptableTm)) {
      System.out.println("   ⚠️  PROBLEM");
      hasProblems = true;
    } else {
      System.out.println("   ✅ OK");
    }
    System.out.println();

    // 2. Check reverse primer self-dimer
    System.out.println("2. Reverse primer self-dimer:");
    ThermalResults revSelfDimer = ThermalAlignmentAPI.calculateSelfDimer(reversePrimer);
    System.out.println("   " + ThermalAlignmentAPI.formatResult(revSelfDimer));
    if (ThermalAlignmentAPI.isDimerProblematic(revSelfDimer, maxAcceptableTm)) {
      System.out.println("   ⚠️  PROBLEM");
      hasProblems = true;
    } else {
      System.out.println("   ✅ OK");
    }
    System.out.println();

    // 3. Check primer dimer
    System.out.println("3. Primer pair dimer:");
    ThermalResults pairDimer = ThermalAlignmentAPI.calculateDimer(forwardPrimer, reversePrimer);
    System.out.println("   " + ThermalAlignmentAPI.formatResult(pairDimer));
    if (ThermalAlignmentAPI.isDimerProblematic(pairDimer, maxAcceptableTm)) {
      System.out.println("   ⚠️  PROBLEM");
      hasProblems = true;
    } else {
      System.out.println("   ✅ OK");
    }
    System.out.println();

    // 4. Check forward hairpin
    System.out.println("4. Forward primer hairpin:");
    ThermalResults fwdHairpin = ThermalAlignmentAPI.calculateHairpin(forwardPrimer);
    System.out.println("   " + ThermalAlignmentAPI.formatResult(fwdHairpin));
    if (ThermalAlignmentAPI.isHairpinProblematic(fwdHairpin, maxAcceptableTm)) {
      System.out.println("   ⚠️  PROBLEM");
      hasProblems = true;
    } else {
      System.out.println("   ✅ OK");
    }
    System.out.println();

    // 5. Check reverse hairpin
    System.out.println("5. Reverse primer hairpin:");
    ThermalResults revHairpin = ThermalAlignmentAPI.calculateHairpin(reversePrimer);
    System.out.println("   " + ThermalAlignmentAPI.formatResult(revHairpin));
    if (ThermalAlignmentAPI.isHairpinProblematic(revHairpin, maxAcceptableTm)) {
      System.out.println("   ⚠️  PROBLEM");
      hasProblems = true;
    } else {
      System.out.println("   ✅ OK");
    }
    System.out.println();

    // 6. Check 3' ends
    System.out.println("6. 3' end stability (forward vs reverse):");
    // The 3' end result is judged with isDimerProblematic and the same ceiling as the full dimers.
    ThermalResults endStability = ThermalAlignmentAPI.calculate3PrimeEnd(forwardPrimer, reversePrimer);
    System.out.println("   " + ThermalAlignmentAPI.formatResult(endStability));
    if (ThermalAlignmentAPI.isDimerProblematic(endStability, maxAcceptableTm)) {
      System.out.println("   ⚠️  PROBLEM - Strong 3' end binding");
      hasProblems = true;
    } else {
      System.out.println("   ✅ OK");
    }
    System.out.println();

    // Summary
    System.out.println("=== Overall Assessment ===");
    // Reflects all six checks, because hasProblems is only ever set to true.
    if (hasProblems) {
      System.out.println("❌ This primer pair has potential problems");
      System.out.println("   Consider redesigning one or both primers");
    } else {
      System.out.println("✅ This primer pair looks good!");
      System.out.println("   No significant secondary structure problems detected");
    }
    System.out.println();
  }

  /**
   * Example 6: High-throughput screening
   */
  public static void example6_HighThroughputScreening() {
    System.out.println("=== Example 6: High-Throughput Screening ===");

    // Simulate screening multiple primer candidates
    String[] candidates = {
        "GCATGCTAGCTGATCGATCG",
        "AGCTGATCGATCGTAGCTAG",
        "CGATCGATCAGCTAGCATGC",
        "GCGCATATATGCGC", // Palindrome-like
        "ATGCATGCATGCATGC" // Repetitive
    };

    // The target is also the third candidate, so that candidate is scored against an identical
    // copy of itself.
    String targetPrimer = "CGATCGATCAGCTAGCATGC";

    System.out.println("Screening " + candidates.length + " candidates against target:");
    System.out.println("Target: " + targetPrimer);
    System.out.println();

    // Use instance API
    ThermalAlignmentAPI api = ThermalAlignmentAPI.getDefault();
    String bestCandidate = null;
    // Starting at Double.MAX_VALUE lets the first candidate with a comparable score become the
    // best.
    double lowestDimerTm = Double.MAX_VALUE;

    for (int i = 0; i < candidates.length; i++) {
      String candidate = candidates[i];

      // Check dimer with target
      ThermalResults dimer = api.calculateDimerInstance(candidate, targetPrimer);

      // Check self-structure
      ThermalResults hairpin = api.calculateHairpinInstance(candidate);

      // Find maximum problematic Tm
      double maxTm = Math.max(dimer.temp, hairpin.temp);

      System.out.printf("Candidate %d: %s\n", i + 1, candidate);
      System.out.printf("  Dimer Tm: %.1f°C, Hairpin Tm: %.1f°C\n",
          dimer.temp, hairpin.temp);

      // A candidate's score is the worse of its dimer and hairpin Tm, and the strict < keeps the
      // earlier candidate on a tie. Example: dimer 40.2 and hairpin 12.0 score 40.2, which
      // replaces an earlier best of 45.0.
      if (maxTm < lowestDimerTm) {
        lowestDimerTm = maxTm;
        bestCandidate = candidate;
        System.out.println("  ⭐ New best candidate!");
      }
      System.out.println();
    }

    System.out.println("=== Screening Results ===");
    // bestCandidate prints as null if no score ever fell below the starting value.
    System.out.println("Best candidate: " + bestCandidate);
    System.out.println("Lowest problem Tm: " + String.format("%.1f", lowestDimerTm) + "°C");
    System.out.println();
  }
}
