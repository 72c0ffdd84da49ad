package com.pelteria.device;

public enum CType {
    /** 软算法设备标识 */
    SOFT(0,"soft"),
    /** 智能卡设备标识 */
    CARD(1, "card"),
    /** HSM密码机设备 */
    HSMM(2, "hsm"),
    /** CBox密码盒子设备 */
    CBOX(3,"cbox"),
    /** UKEY密码盒子设备 */
    UKEY(4,"ukey");

    /** 枚举id */
    private int id;
    /** 枚举名称 */
    private String name;
    private CType(int id, String name){
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * 枚举查询
     *
     * @param name 枚举名称 （忽略大小写）
     * @return 匹配结果
     * @throws IllegalArgumentException 结果未匹配时抛出
     */
    public static CType valueOfWithoutCase(String name){
        for (CType t: CType.values()){
            if (t.name.equalsIgnoreCase(name))
                return t;
        }
        throw new IllegalArgumentException("不支持的加密设备类型: name( " + name + " )");
    }

    /**
     * 枚举查询
     *
     * @param id 枚举代
     * @return 匹配结果
     * @throws IllegalArgumentException 结果未匹配时抛出
     */
    public static CType valueOf(int id){
        for (CType t: CType.values()){
            if (t.id == id)
                return t;
        }
        throw new IllegalArgumentException("不支持的加密设备类型: id( " + id + " )");
    }

    public String toString(){
        return getName();
    }
}
