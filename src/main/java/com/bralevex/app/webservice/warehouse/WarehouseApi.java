package com.bralevex.app.webservice.warehouse;

import com.bralevex.app.webservice.BaseResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.List;

/**
 * WarehouseApi
 */
public interface WarehouseApi {
    // 仓库系统管理员判定
    @GET(value = "v2/warehouse/is_warehouse_manager")
    Call<BaseResponse<Integer>> isWarehouseAdmin();

    // 获取自己的货架
    @GET(value = "v2/warehouse/get_own_shelfs")
    Call<BaseResponse<GetShelvesValue>> getShelves(@Query(value = "warehouseItemType") int itemType);

    // 根据包裹ID获取包裹信息
    @GET(value = "v2/warehouse/fetch_package_info")
    Call<BaseResponse<PackageItem>> getPackage(@Query(value = "packageId") long packageId);

    // 创建包裹
    @POST(value = "v2/warehouse/create_package")
    Call<BaseResponse<PackageIdValue>> createPackage(@Body CreatePackageBody createPackageBody);

    // 创建库存项
    @POST(value = "v2/warehouse/create_warehouse_item")
    Call<BaseResponse<CreateWarehouseItemValue>> createWarehouseItem(@Body CreateWarehouseItemBody createWarehouseItemBody);

    // 删除货架
    @POST(value = "v2/warehouse/remove_shelf")
    Call<BaseResponse> deleteShelf(@Body DeleteShelfBody deleteShelfBody);

    // 获取库存项下属的内容
    @POST(value = "v2/warehouse/get_items")
    Call<BaseResponse<GetItemsValue>> getItems(@Body GetItemsBody getItemsBody);

    // 包裹入库
    @POST(value = "v2/warehouse/inbound_package")
    Call<BaseResponse> inboundPackage(@Body InboundPackageBody inboundPackageBody);

    // 包裹出库
    @POST(value = "v2/warehouse/outbound_packages")
    Call<BaseResponse> outboundPackages(@Body OutboundPackageBody outboundPackageBody);

    // 修改包裹信息
    @POST(value = "v2/warehouse/update_package")
    Call<BaseResponse> updatePackage(@Body UpdatePackageBody updatePackageBody);

    // 修改货架信息
    @POST(value = "v2/warehouse/update_shelf")
    Call<BaseResponse<UpdateShelfValue>> updateShelf(@Body UpdateShelfBody updateShelfBody);

    // 修改库存项信息
    @POST(value = "v2/warehouse/update_warehouse_item")
    Call<BaseResponse> updateWarehouseItem(@Body UpdateWarehouseItemBody updateWarehouseItemBody);

    // 按编号搜索货物
    @GET(value = "v2/warehouse/search_goods")
    Call<BaseResponse<List<WarehouseItem>>> searchGoods(@Query(value = "goodsCode") String goodsCode
            , @Query(value = "wareHouseStorageItemType") int wareHouseStorageItemType
            , @Query(value = "goodsAttr") String goodsAttr
            , @Query(value = "warehouseItemUrl") String warehouseItemUrl);

    // 请求分组下可用的货架
    @GET(value = "v2/warehouse/search_available_shelf")
    Call<BaseResponse<AvailableWarehouseItems>> getAvailableShelves(@Query(value = "groupUrl") String groupUrl
            , @Query(value = "packageId") long packageId);

    // 按编号搜索货物，返回单位及其包裹
    @GET(value = "v2/warehouse/search_goods")
    Call<BaseResponse<List<SearchGoodsByUnitValue>>> searchGoodsByUnit(@Query(value = "goodsCode") String goodsCode
            , @Query(value = "wareHouseStorageItemType") int wareHouseStorageItemType
            , @Query(value = "goodsAttr") String goodsAttr
            , @Query(value = "warehouseItemUrl") String warehouseItemUrl);

    // 请求货架下可用的单位
    @GET(value = "v2/warehouse/search_available_unit")
    Call<BaseResponse<AvailableWarehouseItems>> getAvailableUnits(@Query(value = "shelfUrl") String shelfUrl
            , @Query(value = "packageId") long packageId);
}
