/*
 * Runs SM2 key agreement between a sender and a receiver made by one SM2Crypto instance, prints
 * both derived keys in hex, and throws a RuntimeException if the keys differ or if either side
 * rejects the other's confirmation value. run uses newly generated key pairs and a random klen.
 * runFixedKeys and runFixedKeysWithIds use hex-encoded key material and a fixed klen, and the last
 * one also passes identities to agree. Every method calls agree on the receiver first and then on
 * the sender, compares the two keys, and only then cross-checks the confirmation values.
 */
package com.pelteria.device.soft.crypto;

import com.pelteria.util.ByteUtil;

import java.util.Arrays;
import java.util.Random;

public class TestAgree {

    public static void main(String[] args) throws ParameterException {
        Random rnd = new Random();
        // Only runFixedKeysWithIds runs from here. Every key and klen it passes to the agreement is fixed, so
        // its inputs are the same on every run.
        runFixedKeysWithIds(rnd);
    }

    // 密钥协商测试方法
    public static void run(Random rnd) throws ParameterException {
        SM2Crypto crypto = new com.pelteria.device.soft.crypto.SM2Crypto();
        // Each generated pair is split into its first 32 bytes as the private key and the next 64
        // as the public key. The same pair is then given to getSender (and getReceiver for B)
        // twice, once as the party's own pair and once as its temporary pair.
        byte[] keypair = crypto.generateKeyPair();
        byte[] prvkA = ByteUtil.subbytes(keypair, 0, 32);
        byte[] pubkA = ByteUtil.subbytes(keypair, 32, 64);

        // 生成 Sender
        SM2Crypto.Sender sender = crypto.getSender(prvkA, pubkA, prvkA, pubkA);

        keypair = crypto.generateKeyPair();
        byte[] prvkB = ByteUtil.subbytes(keypair, 0, 32);
        byte[] pubkB = ByteUtil.subbytes(keypair, 32, 64);

        // 生成 Receiver
        SM2Crypto.Recevier recevier = crypto.getReceiver(prvkB, pubkB, prvkB, pubkB);

        // 随机生成密钥长度
        byte[] buf = new byte[4];
        rnd.nextBytes(buf);
        // The random int is reduced into a small length. For 250, 250 % 100 = 50 and adding 1
        // gives 51. For -250, Java's remainder keeps the sign, giving -50 + 1 = -49, which abs
        // then turns into 49.
        int klen = ByteUtil.bytes2int(buf) % 100 + 1;
        klen = java.lang.Math.abs(klen);

        System.out.println("klen: " + klen);

        // 密钥协商
        // 接收方协商出密钥
        byte[] keyB = recevier.agree(klen, pubkA, sender.getTempPubk());
        System.out.println("keyB: " + ByteUtil.bytes2hex(keyB));

        // 发送方协商出密钥
        byte[] keyA = sender.agree(klen, pubkB, recevier.getTempPubk());
        System.out.println("keyA: " + ByteUtil.bytes2hex(keyA));

        // 判断双方密钥是否一致
        if (!Arrays.equals(keyA, keyB))
            throw new RuntimeException("密钥协商不一致");

        // 以下进行密钥验证
        {
            // Each side checks the value produced by the other object. Both flags are computed
            // before either is tested, so both verify calls always run.
            boolean flagA = sender.verify(recevier.getPeerVerifySm3());
            boolean flagB = recevier.verify(sender.getPeerVerifySm3());
            // On success only an empty line is printed, which separates this run's output from
            // anything printed afterwards.
            if (flagA && flagB)
                System.out.println();
            else
                throw new RuntimeException("密钥协商验证失败");
        }
    }

    /**
     * Repeats run with hex-encoded long-term and temporary pairs for both parties and klen fixed
     * at 256. All agreement inputs are therefore constant, and the printed keys are the same on
     * every run.
     */
    public static void runFixedKeys(Random rnd) throws ParameterException {

        SM2Crypto crypto = new com.pelteria.device.soft.crypto.SM2Crypto();

        byte[] keypair = crypto.generateKeyPair();
        // Each hex string is sliced with the 64-byte public key at offset 0 and the 32-byte
        // private key at offset 64. This is the reverse of the order in which run splits the
        // output of generateKeyPair.
        keypair = ByteUtil
                .hex2bytes("D3E68F2F68DA191222D1D7F54E759D702117FA66D0C0294A72F8EDA386EB37B6112C1CDDA7A282E66318959030B3417B6CFFD8878C7383644A3B68C1C1C1A3C8E58143D0119554E466404FBAC4F639E79D1662D2F19ED73CAAF9496FC4A33A11");
        // A 的私钥和公钥
        byte[] prvkA = ByteUtil.subbytes(keypair, 64, 32);
        byte[] pubkA = ByteUtil.subbytes(keypair, 0, 64);

        // The temporary pair uses the same public-then-private layout. It is passed as the third
        // and fourth arguments to getSender, after the long-term pair.
        keypair = ByteUtil
                .hex2bytes("10FD59E2A8A625EC3D0BF60597C8A634ACD0BD33D437286FB88E12CD3E6E8055DEBE00C666418B37333D0474EA6FE2CA163E75081E7D00DE742B51902D7E97F7E80C5956E09F078950A961D66641D5BBEBB6C5D631B3EDB347C25950B9F26EB4");

        // A 的密钥协商临时私钥和公钥
        byte[] tPrvkA = ByteUtil.subbytes(keypair, 64, 32);
        byte[] tPubkA = ByteUtil.subbytes(keypair, 0, 64);

        // A 为发送方
        // 生成 Sender
        SM2Crypto.Sender sender = crypto.getSender(prvkA, pubkA, tPrvkA, tPubkA);

        // 公私钥对B
        keypair = ByteUtil
                .hex2bytes("C8AFE1A66198C61FC64438D6BEB01CE9BAEE1D56B39A57AD1ED95084216A5C47338FF9F1FD8BBF4AF283723537D225F0C5677BEEE19D980CC04A26B68B455F2580A3CB3EF17958BC83D8138E7943CCA56184923EBB0DABD6C63D4327C3E5435F");
        // B 为接收方
        // B 的私钥和公钥
        byte[] prvkB = ByteUtil.subbytes(keypair, 64, 32);
        byte[] pubkB = ByteUtil.subbytes(keypair, 0, 64);

        // B's temporary pair is sliced like A's and goes to getReceiver after B's long-term pair.
        keypair = ByteUtil
                .hex2bytes("149EDD54CB4406F62BFAC5CF4C5E3A6525805288F65EBCC680AEE742D7E9DEF1ABB0E48E35F3955EEEEAE16B460D885F65C1956EA76F2C5E64043D4C137F6A87F7795DA985B1F8EA0578A5544ED77E223387E119010ED508802F6C99D39A48F7");

        // B 的密钥协商临时私钥和公钥
        byte[] tPrvkB = ByteUtil.subbytes(keypair, 64, 32);
        byte[] tPubkB = ByteUtil.subbytes(keypair, 0, 64);

        // 生成 Receiver
        SM2Crypto.Recevier recevier = crypto.getReceiver(prvkB, pubkB, tPrvkB, tPubkB);

        // 密钥数据的长度（随机值随后被固定值覆盖）
        byte[] buf = new byte[4];

        rnd.nextBytes(buf);
        int klen = ByteUtil.bytes2int(buf) % 100 + 1;
        klen = 256;
        klen = java.lang.Math.abs(klen);

        System.out.println("klen: " + klen);

        // 接收方协商出密钥
        byte[] keyB = recevier.agree(klen, pubkA, sender.getTempPubk());
        System.out.println("keyB: " + ByteUtil.bytes2hex(keyB));

        // 发送方协商出密钥
        byte[] keyA = sender.agree(klen, pubkB, recevier.getTempPubk());
        System.out.println("keyA: " + ByteUtil.bytes2hex(keyA));
        ByteUtil.printHex(keyA);

        // 判断双方密钥是否一致
        if (!Arrays.equals(keyA, keyB))
            throw new RuntimeException("密钥协商不一致");

        // 以下进行密钥验证
        {
            boolean flagA = sender.verify(recevier.getPeerVerifySm3());
            boolean flagB = recevier.verify(sender.getPeerVerifySm3());
            if (flagA && flagB)
                System.out.println();
            else
                throw new RuntimeException("密钥协商验证失败");
        }
    }

    /**
     * Same fixed-vector run as runFixedKeys, but with identities passed to agree.
     */
    public static void runFixedKeysWithIds(Random rnd) throws ParameterException {

        // Both identities are the 8-byte encoding of the same digit string. getBytes uses the
        // platform default charset, which in ASCII-compatible charsets such as UTF-8 gives one
        // byte per digit.
        SM2Crypto crypto = new com.pelteria.device.soft.crypto.SM2Crypto();

        // 发送方身份ID
        byte[] idA = "12345678".getBytes();
        // 接收方身份ID
        byte[] idB = "12345678".getBytes();

        byte[] keypair = crypto.generateKeyPair();
        keypair = ByteUtil
                .hex2bytes("C0FD3B07AD29CCB0F11067565EA69D950446E6C3EBC71976B07EC2BDE3E9E47EE24C227887D74605EAFD82AF460C29C38A1744D559208B2DB03C6FCE764EE0B2E24059B77C942D059067B0A0B85C4EA7199FE985B5B03A8A3CCB36246E01F3F7");
        // A 的私钥和公钥
        byte[] prvkA = ByteUtil.subbytes(keypair, 64, 32);
        byte[] pubkA = ByteUtil.subbytes(keypair, 0, 64);

        keypair = ByteUtil
                .hex2bytes("DF13D2CC8B23320ED4544B30FA5223C11CFACA8968FC4871442D3B2B215987CD3AB7396D95D18E3501DDD221CBDDC774F621CF68ACF00918C3B59FD9AA15D930E7881CF0D3974A0B3D115D777703818D1EE9CD9A9FEEA218E2A78E6473008C3D");

        // A 的密钥协商临时私钥和公钥
        byte[] tPrvkA = ByteUtil.subbytes(keypair, 64, 32);
        byte[] tPubkA = ByteUtil.subbytes(keypair, 0, 64);

        // A 为发送方
        // 生成 Sender
        SM2Crypto.Sender sender = crypto.getSender(prvkA, pubkA, tPrvkA, tPubkA);

        // 公私钥对B
        keypair = ByteUtil
                .hex2bytes("EB5139AE78D5016FC256CD9BD6EDBE450285BF7CFBE724E0DA569A0BCC53498F466BA3964DBE1D52E8CBB3F3778D932048C127303E0C824E43D996E5D0BC146683CBEA51386B36D9C009AE276FE699DF13A3B90C4D4323A6DC6A1A1C56FF7FDD");
        // B 为接收方
        // B 的私钥和公钥
        byte[] prvkB = ByteUtil.subbytes(keypair, 64, 32);
        byte[] pubkB = ByteUtil.subbytes(keypair, 0, 64);

        keypair = ByteUtil
                .hex2bytes("BDC9D359521760F3B1F5FF52271BF0675847BF9D8DBB240A4E9A9BBC9CE3F582FF20ACC2DB55FC7E46B2F7299B03BF068A06A0DC1AE91FF63C9660AF413FD189A807D334FE12DF1B949647F45FF3ECB4AD256D88C58206E36685CFA91A312DC7");

        // B 的密钥协商临时私钥和公钥
        byte[] tPrvkB = ByteUtil.subbytes(keypair, 64, 32);
        byte[] tPubkB = ByteUtil.subbytes(keypair, 0, 64);
        // 生成 Receiver
        SM2Crypto.Recevier recevier = crypto.getReceiver(prvkB, pubkB, tPrvkB, tPubkB);

        // 密钥数据的长度（随机值随后被固定值覆盖）
        byte[] buf = new byte[4];
        rnd.nextBytes(buf);
        int klen = ByteUtil.bytes2int(buf) % 100 + 1;
        // klen is fixed at 16 here, against 256 in runFixedKeys. abs leaves the positive value
        // unchanged.
        klen = 16;
        klen = java.lang.Math.abs(klen);

        System.out.println("klen: " + klen);

        // 接收方协商出密钥
        byte[] keyB = recevier.agree(klen, pubkA, sender.getTempPubk(), idB, idA);
        // The receiver passed (idB, idA) and the sender passes (idA, idB), so each call lists the
        // caller's own identity first. Because both arrays hold the same bytes, this run gives the
        // same result whichever order is used.
        System.out.println("keyB: " + ByteUtil.bytes2hex(keyB));

        // 发送方协商出密钥
        byte[] keyA = sender.agree(klen, pubkB, recevier.getTempPubk(), idA, idB);
        System.out.println("keyA: " + ByteUtil.bytes2hex(keyA));
        ByteUtil.printHex(keyA);

        // 判断双方密钥是否一致
        if (!Arrays.equals(keyA, keyB))
            throw new RuntimeException("密钥协商不一致");

        // 以下进行密钥验证
        {
            boolean flagA = sender.verify(recevier.getPeerVerifySm3());
            boolean flagB = recevier.verify(sender.getPeerVerifySm3());
            if (flagA && flagB)
                System.out.println();
            else
                throw new RuntimeException("密钥协商验证失败");
        }
    }
}
